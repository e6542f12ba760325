/*
 * Both fragments are added to the activity's content view, pdf2 first and then pdf1. pdf2 is
 * hidden at once, so only the first paper shows. Each switch hides the visible fragment, shows the
 * other and pushes the change onto the back stack, so Back returns to the previous paper. The
 * newly shown fragment's paper type is set to the opposite of the one it replaces. It is then
 * asked to check for its downloaded file.
 */
package com.elrivel.gcsepastpapers;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

/**
 * Shows one PDF and, when "partner_link" is given, a second one. A double tap, reported through
 * SwitchingPdfs, toggles between the two.
 */
public class PaperManager extends AppCompatActivity implements PdfViewerFragment.SwitchingPdfs {
    /**
     * pdf2 stays null when no partner link is given, and every step that touches it first checks
     * for that.
     */
    PdfViewerFragment pdf1;
    PdfViewerFragment pdf2;
    PdfViewerFragment currentFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragments are made anew below, so none is restored from a saved state to lie under
        // them.
        super.onCreate(null);
        setContentView(R.layout.activity_paper_manager);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Toast.makeText(getApplicationContext(),"Double tap to switch between question paper and mark scheme",Toast.LENGTH_LONG).show();
        Intent intent=getIntent();


        pdf1= PdfViewerFragment.newInstance(intent.getStringExtra("link"),intent.getStringExtra("name_of_paper"),intent.getStringExtra("type_of_paper"));
        if (intent.getStringExtra("partner_link")!=null){
            pdf2= PdfViewerFragment.newInstance(intent.getStringExtra("partner_link"),intent.getStringExtra("name_of_paper"),intent.getStringExtra("type_of_paper"));
        }
        currentFragment=pdf1;
        if (pdf2 != null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, pdf2).commit();
        }
        getFragmentManager().beginTransaction().add(android.R.id.content,pdf1).commit();
        if (pdf2 != null) {
            getFragmentManager().beginTransaction().hide(pdf2).commit();
        }
    }
    @Override
    public void onSwitchingPdfs() {
        // With only one paper, a double tap does nothing.
        if (pdf2 != null) {
            // Back may have undone the last switch, so the shown fragment is the current one.
            currentFragment = pdf1.isHidden() ? pdf2 : pdf1;
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // Back pops this transaction and shows the other paper again.
            ft.addToBackStack(null);
            if (currentFragment == pdf1) {
                ft.hide(pdf1);
                ft.show(pdf2);

                // For example, if pdf1 is a "Question Paper", pdf2 becomes "Mark Scheme"; any
                // other type in pdf1 makes pdf2 a "Question Paper".
                if (pdf1.getTypeOfPaper().contentEquals("Question Paper")) {
                    pdf2.setTypeOfPaper("Mark Scheme");
                    Log.d("TAG","Switched type of paper to MS");
                } else {
                    pdf2.setTypeOfPaper("Question Paper");
                    Log.d("TAG","Switched type of paper to QP");
                }
                currentFragment = pdf2;
                // Called on the fragment about to be shown, after its paper type has been changed.
                pdf2.checkIfFileAlreadyDownloaded();
            }
            else if (currentFragment == pdf2) {
                ft.hide(pdf2);
                ft.show(pdf1);
                if (pdf2.getTypeOfPaper().contentEquals("Question Paper")) {
                    pdf1.setTypeOfPaper("Mark Scheme");
                    Log.d("TAG","Switched type of paper to MS");
                } else {
                    pdf1.setTypeOfPaper("Question Paper");
                    Log.d("TAG","Switched type of paper to QP");
                }
                currentFragment= pdf1;
                pdf1.checkIfFileAlreadyDownloaded();
            }
            ft.commit();
        }
    }
}
