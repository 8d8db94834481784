/*
 * Callback interface whose single method receives a CoursesModel.
 */
package com.rallelin.ULLMoodle;

public interface onClick {
    public void click(CoursesModel pModel);
}
