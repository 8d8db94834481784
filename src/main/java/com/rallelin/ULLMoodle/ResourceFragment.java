/*
 * Fragment form of the course resource screen. The course travels in the fragment arguments, so
 * onCreateView reads it back from there, titles the host's action bar, requests the resources and
 * binds the list. Replies replace the list contents and put a Grades entry first. A tap on an
 * entry with a pdf icon starts a download carrying the Moodle session cookie and opens the
 * downloads view. The Grades entry shows a short toast and opens the course grade report in
 * WebViewActivity, and other entries open their URL there.
 */
package com.rallelin.ULLMoodle;

import android.app.ActionBar;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quanovex.android.ULMoodle.R;

import java.util.ArrayList;

public class ResourceFragment extends Fragment {


    private DownloadManager dm;
    private long downloadID;
    private CoursesModel course;
    private UllApi api;
    /**
     * Made once in the constructor and handed to each new adapter, so the list survives view
     * rebuilds while the fragment object lives.
     */
    private ArrayList<ResourceModel.Resources> resources;
    private ArrayAdapter<ResourceModel.Resources> resourceAdapter;

    // The system makes the fragment anew with this one, as after rotation, and hands the arguments back
    public ResourceFragment() {
        this(null);
    }

    public ResourceFragment(CoursesModel cm){
        this.course = cm;
        // ApiConfig returns the one shared UllApi and uses the context only when it has to create
        // one.
        api = ApiConfig.getApi(this.getActivity());
        resources = new ArrayList<ResourceModel.Resources>();
        Bundle arguments = new Bundle();
        arguments.putSerializable("course", cm);
        // onCreateView takes the course from here, not from the field.
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        course = (CoursesModel) getArguments().getSerializable("course");
        ActionBar ab = getActivity().getActionBar();
        ab.setTitle(course.getName());
        View view = inflater.inflate(R.layout.resource_fragment, container, false);
        // Volley hands the reply to the main thread later, after this method has created
        // resourceAdapter.
        course.getResources(api, new ResourceFragment.OnResponse(), new ResourceFragment.OnError(), course.getID());

        ListView resourceListView = (ListView) view.findViewById(R.id.resource_listview);


        resourceAdapter = new ArrayAdapter<ResourceModel.Resources>(this.getActivity(), android.R.layout.simple_list_item_1, resources);
        resourceListView.setAdapter(resourceAdapter);
        resourceListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ResourceModel.Resources itemClicked = resources.get(position);
                String url = itemClicked.getURL();
                // The check is on the icon text, so a pdf entry is downloaded even if it is named
                // Grades.
                if(itemClicked.getIcon().contains("pdf")){
                    downloadPdf(url);
                } else if(itemClicked.getName().equals("Grades")) {
                        Toast.makeText(getActivity(), "grades", Toast.LENGTH_SHORT).show();
                        // For course ID 42, the page opened is the grade report URL ending in
                        // id=42.
                        url = ApiConfig.GRADES + course.getID();
                        Intent intent = new Intent(getActivity(), WebViewActivity.class);
                        intent.putExtra("url", url);
                        startActivity(intent);

                } else {
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                }
            }
        });



        return view;
    }

    private void downloadPdf(String pdfUrl) {
        dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(pdfUrl));
        // The session value goes out as the raw Cookie header.
        request.addRequestHeader("Cookie", api.getUser().getMoodleSession());
        downloadID = dm.enqueue(request);
        Intent i = new Intent();
        i.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
        getActivity().startActivity(i);
    }


    class OnResponse implements Response.Listener<ResourceModel> {

        @Override
        public void onResponse(final ResourceModel pResponse) {

            ResourceModel grades = new ResourceModel();
            grades.setAsGradeResource();
            final ResourceModel.Resources grade = grades.getResources().get(0);
          if(pResponse != null){
              // clear and insert act on resources, the adapter's backing list, so taps index the
              // rows shown.
              resourceAdapter.clear();
              resources.addAll(pResponse.getResources());
              // It is inserted after the server entries, at index 0, so Grades stays the top row.
              resourceAdapter.insert(grade, 0);
              Log.d("ULL", resources.toString());
              resourceAdapter.notifyDataSetChanged();
          }
        }

    }

    class OnError implements Response.ErrorListener {

        @Override
        public void onErrorResponse(final VolleyError pError) {
            Toast.makeText(getActivity(), pError.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
