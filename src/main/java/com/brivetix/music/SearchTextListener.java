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
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Collapsing clears the text, which calls back here with "": no typing, and answering it
        // would collapse again without end.
        if (newText.isEmpty()) {
            return true;
        }
        mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);//显示 返回键
        searchView.onActionViewCollapsed();
        Log.e("SearchView", newText);
        return true;
    }
}
