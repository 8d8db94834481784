/*
 * Shows the signed-in user's courses by name in a list and opens the resources of the course that
 * is tapped. Course data comes from the user held by the shared UllApi, so a user must be set
 * there before the view is built. Each tap looks the name up again in the current course list and
 * starts ResourceActivity with the matching course under the "course" extra, which is the key that
 * activity reads.
 */
package com.rallelin.ULLMoodle;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quanovex.android.ULMoodle.R;

import java.util.ArrayList;

/**
 * Lists the user's courses and opens the resources of the one tapped.
 */
public class CoursesFragment extends Fragment {


    private ArrayList<String> courseNames;
    private UllApi api;
    private onClick onItemClicked;


    public CoursesFragment(onClick pOnItemClicked){
         onItemClicked = pOnItemClicked;
    }

    public CoursesFragment(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The api is looked up once and kept across view rebuilds.
        if(api == null)
            this.api = ApiConfig.getApi(this.getActivity());
        View view = inflater.inflate(R.layout.courses_fragment, container, false);
        // Rebuilt on every view creation, so the list follows the user's current courses.
        courseNames = new ArrayList<String>();
        for(final CoursesModel course : api.getUser().getCourses()){
            courseNames.add(course.getName());
        }
        final ListView courseListView = (ListView) view.findViewById(R.id.listview);
        final ArrayAdapter<String> courseAdapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_list_item_1, courseNames);
        courseListView.setAdapter(courseAdapter);
        courseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ArrayList<CoursesModel> coursesList = new ArrayList<CoursesModel>(api.getUser().getCourses());
            String course = (String) courseListView.getItemAtPosition(position);
            // The loop stops at the first course that matches, so a course whose name is repeated
            // opens the earlier one.
            for(CoursesModel cm : coursesList) {
                if (course == cm.getName()) {
                    Intent intent = new Intent(getActivity(), ResourceActivity.class);
                    // CoursesModel is Serializable, which lets it travel in the intent.
                    intent.putExtra("course", cm);
                    startActivity(intent);
                    break;
                }
            }
            }
        });
        courseListView.setClickable(true);
        return view;
    }

    public static Fragment newInstance(onClick pOnItemClicked) {
        CoursesFragment f = new CoursesFragment();
        f.onItemClicked = pOnItemClicked;
        return f;
    }



}
