package com.Melberel.ipcameraviewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * fragment class for contents in different pages
 */
public class WizardPageFragment extends Fragment {
    /**
     * page index
     */
    int page;

    /** Android makes a page anew through this one; the index comes back from the arguments. */
    public WizardPageFragment() {
    }

    /**
     * The page index picks the layout in onCreateView; values from 0 to 3 have their own layout.
     */
    public WizardPageFragment(int page) {
        this.page = page;
        Bundle arguments = new Bundle();
        arguments.putInt("page", page);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        page = requireArguments().getInt("page");
        // Pages outside 0 to 3 fall back to the first page's layout instead of failing.
        int resource = R.layout.wizard_bundlekit_flow_page1;
        switch (page) {
            case 0:
                resource = R.layout.wizard_bundlekit_flow_page1;
                break;
            case 1:
                resource = R.layout.wizard_bundlekit_flow_page2;
                break;
            case 2:
                resource = R.layout.wizard_bundlekit_flow_page3;
                break;
            case 3:
                resource = R.layout.wizard_bundlekit_flow_page4;
                break;
        }
        // With attachToRoot false, the inflated page view itself is returned and is not added to
        // viewGroup here.
        return layoutInflater.inflate(resource, viewGroup, false);
    }
}
