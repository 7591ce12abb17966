package com.belsavik.mobilebenefits.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.belsavik.mobilebenefits.MessageKey;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.adapter.ScreenListAdapter;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.pfa.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a screen as one list: its heading, then the items of its lists. The post-login settings
 * that the home screen carries for the app are left out.
 */
public class ScreenListFragment extends ScreenBaseFragment {
    private ListView listView;
    private ScreenListAdapter adapter;

    public static ScreenListFragment newInstance(Screen screen) {
        ScreenListFragment fragment = new ScreenListFragment();
        fragment.screen = screen;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_screenlist, container, false);
        listView = getView(R.id.listview_screenlist);
        ThemeColorizer.setListBackground(listView);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (screen != null)
            bindScreenToBaseAdapter(screen);
        bindScreen();
    }

    /**
     * The first bind, at once or after the screen is fetched again, also puts the heading and the
     * adapter on the list.
     */
    @Override
    void bindScreenToBaseAdapter(Screen screen) {
        super.bindScreenToBaseAdapter(screen);
        if (listView.getAdapter() == null && adapter != null) {
            setHeading();
            bindBaseAdapterToListView(listView);
        }
    }

    @Override
    List<ScreenList> filterLists(List<ScreenList> clonedListsToBeFiltered) {
        List<ScreenList> lists = new ArrayList<>();
        for (ScreenList list : clonedListsToBeFiltered)
            if (!"PostLoginSettings".equals(list.content))
                lists.add(list);
        return lists;
    }

    @Override
    public ListView getListView() {
        return listView;
    }

    @Override
    BaseAdapter getNewBaseAdapter(List<ScreenList> clonedListsToBind) {
        adapter = new ScreenListAdapter(requireContext());
        return adapter;
    }

    /**
     * A screen opened for a transaction-monitoring challenge is posted by its activity.
     */
    @Override
    protected void submitForm(byte[] formBytes, Uri uri, MessageKey loadingMessageType) {
        if (!((ScreenActivity) requireActivity()).postTransactionMonitoringForm(getScreen()))
            super.submitForm(formBytes, uri, loadingMessageType);
    }

    /**
     * Whether the screen takes taps and input (see ScreenActivity.setScreenEnabled).
     */
    public void setEnabled(boolean enabled) {
        if (adapter != null)
            adapter.setEnabled(enabled);
    }
}
