/*
 * Shows the resources of the course passed in the "course" extra and opens the one tapped.
 * onCreate titles the action bar with the course name, starts the resource request and binds the
 * list; OnResponse then fills the list with a Grades entry on top. A tap on an entry whose icon
 * mentions pdf downloads the file with the user's Moodle session as cookie, the Grades entry opens
 * the course grade report in WebViewActivity, and anything else opens its own URL there.
 */
package com.rallelin.ULLMoodle;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quanovex.android.ULMoodle.R;

import java.util.ArrayList;

public class ResourceActivity extends Activity
{

    private UllApi api;
    private long downloadID;
    private DownloadManager dm;
    private CoursesModel course;
    /**
     * This is the backing list of resourceAdapter: the adapter's clear and insert change this same
     * list, so resources.get(position) is the row tapped.
     */
    private ArrayList<ResourceModel.Resources> resources;
    private ArrayAdapter<ResourceModel.Resources> resourceAdapter;



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.resource_fragment);
        resources = new ArrayList<ResourceModel.Resources>();
        api = ApiConfig.getApi(this);
        ActionBar ab = getActionBar();
        Intent intent = getIntent();
        course = (CoursesModel)intent.getExtras().getSerializable("course");
        ab.setTitle(course.getName());
        // The request is sent before the adapter exists. Volley delivers the reply on the main
        // thread after onCreate returns, and by then resourceAdapter is set.
        course.getResources(api, new ResourceActivity.OnResponse(), new ResourceActivity.OnError(), course.getID());

        ListView resourceListView = (ListView) findViewById(R.id.resource_listview);


        resourceAdapter = new ArrayAdapter<ResourceModel.Resources>(this, android.R.layout.simple_list_item_1, resources);
        resourceListView.setAdapter(resourceAdapter);
        resourceListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ResourceModel.Resources itemClicked = resources.get(position);
                String url = itemClicked.getURL();
                // The Grades entry has an empty icon, so it falls through to the name check.
                if(itemClicked.getIcon().contains("pdf")){
                    downloadPdf(url);
                } else if(itemClicked.getName().equals("Grades")) {
                        // The grade report URL ends with the course ID; for example, ID 42 gives
                        // id=42.
                        url = ApiConfig.GRADES + course.getID();
                        Intent intent = new Intent(ResourceActivity.this, WebViewActivity.class);
                        intent.putExtra("url", url);
                        startActivity(intent);
                } else {
                    Intent intent = new Intent(ResourceActivity.this, WebViewActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                }
            }
        });
    }




    private void downloadPdf(String pdfUrl) {
        dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(pdfUrl));
        // The session value is sent as the Cookie header of the download request.
        request.addRequestHeader("Cookie", api.getUser().getMoodleSession());
        downloadID = dm.enqueue(request);
        Intent i = new Intent();
        // Opens the system downloads list right after the download is queued.
        i.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
        startActivity(i);
    }


    class OnResponse implements Response.Listener<ResourceModel> {

        @Override
        public void onResponse(final ResourceModel pResponse) {

            ResourceModel grades = new ResourceModel();
            grades.setAsGradeResource();
            final ResourceModel.Resources grade = grades.getResources().get(0);
            // A null reply leaves the list as it was.
            if(pResponse != null){
                resourceAdapter.clear();
                resources.addAll(pResponse.getResources());
                // Grades goes in after the server's entries, at index 0, so it is always the first
                // row.
                resourceAdapter.insert(grade, 0);
                Log.d("ULL", resources.toString());
                resourceAdapter.notifyDataSetChanged();
            }

        }

}

    class OnError implements Response.ErrorListener {

        @Override
        public void onErrorResponse(final VolleyError pError) {
            Toast.makeText(ResourceActivity.this, pError.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
