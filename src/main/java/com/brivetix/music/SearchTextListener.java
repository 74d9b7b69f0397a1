package com.brivetix.music;

import android.support.v7.widget.SearchView;
import android.util.Log;

public class SearchTextListener implements SearchView.OnQueryTextListener {
    private SearchView searchView;
    private MainActivity mainActivity;

    SearchTextListener(MainActivity mainActivity, SearchView searchView) {//构造函数
        this.mainActivity = mainActivity;
        this.searchView = searchView;
    }

    /**
     * Returning false leaves submit to SearchView's default handling.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        searchView.onActionViewCollapsed();
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Opening, clearing and collapsing the box call back here with "", which is no typing.
        if (newText.isEmpty()) {
            return true;
        }
        mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);//显示 返回键
        Log.e("SearchView", newText);
        return true;
    }
}
