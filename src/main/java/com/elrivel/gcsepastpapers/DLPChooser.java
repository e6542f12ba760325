package com.elrivel.gcsepastpapers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;

/**
 * Lists the downloaded papers: the files in the app's external Downloads folder, which
 * PdfViewerFragment and PdfViewerOLD save into. Tapping one opens it in the phone's PDF viewer.
 */
public class DLPChooser extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dlpchooser);

        File[] files = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles();
        final File[] papers = files != null ? files : new File[0];
        // All in one folder, so sorting the paths sorts the names.
        Arrays.sort(papers);
        String[] names = new String[papers.length];
        for (int i = 0; i < papers.length; i++) {
            names[i] = papers[i].getName();
        }

        ListView listView = (ListView) findViewById(R.id.downloaded_papers_list);
        // Shown instead of the list while the folder is empty.
        listView.setEmptyView(findViewById(R.id.no_downloaded_papers));
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(papers[position]), "application/pdf");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), "No app to open PDF files", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
