/*
 * Gson target for a course's resource reply. The capitalised field names match the JSON keys and
 * give a list of entries with description, icon, name and URL. setAsGradeResource replaces that
 * list with one local Grades entry.
 */
package com.rallelin.ULLMoodle;

import java.util.ArrayList;

public class ResourceModel  {

    private ArrayList<Resources> Resources;

    public ArrayList<Resources> getResources() {
        return Resources;
    }


    public void setAsGradeResource()

    {

        this.Resources = new ArrayList<Resources>();
        ResourceModel.Resources grades = new ResourceModel.Resources();
        grades.setName("Grades");
        Resources.add(grades);
    }

    class Resources{
        private String Description;
        private String Icon;
        private String Name;
        private String URL;

        public String getDescription() {
            return Description;
        }

        public String getIcon() {
            return Icon;
        }

        public String getName() {
            return Name;
        }

        public String getURL() {
            return URL;
        }

        @Override
        public String toString(){
            // ArrayAdapter shows this text as the row label.
            return this.Name;
        }

        public void setName(String pName){
            Name = pName;
            // Empty icon and URL keep the pdf check in the click handlers false for this entry.
            Icon = "";
            URL = "";
        }
    }
}
