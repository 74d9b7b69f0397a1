/*
 * Shows a two-column grid of genre names with cover images. A tap sends the genre name to
 * MainActivity's updateUIHandler as a Message with what = 4. onCreate builds the fixed genre list
 * and a name-to-drawable map, and onCreateView builds the grid from them. The hosting activity
 * must be a MainActivity, because onCreate casts getActivity() to it. Genres without a map entry
 * fall back to a default cover.
 */
package com.brivetix.music;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

/**
 * A simple {@link Fragment} subclass.
 */
public class IndexFragment extends Fragment {
    private String TAG = "IndexFragment";
    /**
     * Array order is the grid order; each entry is shown as the title, used as the map key and
     * sent as the message text.
     */
    private String mListGenre[];
    private RecyclerView mRecyclerView; //列表
    private MainActivity mActivity;
    private Handler mHandler;
    private HomeAdapter mAdapter;
    /**
     * Only some genres have an entry; for example, "rock" maps to R.drawable.rock, while
     * "trip_hop" returns null and gets the default cover.
     */
    private Map<String, Integer> mMapGenre;

    public String getTitle() {
        return getString(R.string.app_name);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A ClassCastException is thrown here if the fragment is hosted by any activity other than
        // MainActivity.
        mActivity = (MainActivity) getActivity();
        // The handler is captured once here; every genre tap in the adapter posts to it.
        mHandler = mActivity.updateUIHandler;//更新UI的handler
        mListGenre = new String[]{"hip_hop", "rock", "electro", "trip_hop", "techno", "pop", "jazz", "house", "music_for_film", "blues",
                "alternative", "funk", "folk", "trance", "soul", "dubstep", "breaks", "dnb", "reggae", "classical", "dub", "glitch",
                "christmas", "electronica", "acid", "country", "latin", "indie", "world", "club", "progressive", "heavy_metal", "r_n_b",
                "lounge", "disco", "punk", "fusion", "brazil", "mash_up", "singapore", "industrial", "french", "spanish", "idm", "ethnic",
                "jungle", "swing", "edm", "hardcore", "gospel", "bossa_nova", "britpop", "rap"};

        mMapGenre = new HashMap<String, Integer>();
        mMapGenre.put("hip_hop", R.drawable.hip_hop);
        mMapGenre.put("rock", R.drawable.rock);
        mMapGenre.put("electro", R.drawable.electro);
        mMapGenre.put("techno", R.drawable.techno);
        mMapGenre.put("pop", R.drawable.pop);
        mMapGenre.put("jazz", R.drawable.jazz);
        mMapGenre.put("music_for_film", R.drawable.music_for_film);
        mMapGenre.put("blues", R.drawable.blues);
        mMapGenre.put("alternative", R.drawable.alternative);
        mMapGenre.put("folk", R.drawable.folk);
        mMapGenre.put("reggae", R.drawable.reggae);
        mMapGenre.put("dub", R.drawable.dub);
        mMapGenre.put("country", R.drawable.country);
        mMapGenre.put("latin", R.drawable.latin);
        mMapGenre.put("r_n_b", R.drawable.r_n_b);
        mMapGenre.put("disco", R.drawable.disco);
        mMapGenre.put("rap", R.drawable.rap);
        mMapGenre.put("brazil", R.drawable.brazil);
        mMapGenre.put("classical", R.drawable.classical);
        mMapGenre.put("ethnic", R.drawable.ethnic);
        mMapGenre.put("french", R.drawable.french);
        mMapGenre.put("heavy_metal", R.drawable.heavy_metal);
        mMapGenre.put("indie", R.drawable.indie);
        mMapGenre.put("soul", R.drawable.soul);
        mMapGenre.put("swing", R.drawable.swing);
        mMapGenre.put("world", R.drawable.world);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_main, container, false);
        mRecyclerView = root.findViewById(R.id.recycler_view);
        // Two columns, so genres fill row by row in array order.
        mRecyclerView.setLayoutManager(new GridLayoutManager(mActivity, 2));
        mRecyclerView.setAdapter(mAdapter = new HomeAdapter());
        // The genre list never changes after onCreate, so item changes never alter the list's own
        // size.
        mRecyclerView.setHasFixedSize(true);
        // The action bar title is reset to the app name each time this view is created.
        mActivity.getSupportActionBar().setTitle(R.string.app_name);
        return root;
    }

    class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.MyViewHolder> {
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder
                    (LayoutInflater.from(mActivity).inflate(R.layout.genre_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            holder.tvGenreTitle.setText(mListGenre[position]);
            // The result is null for genres absent from mMapGenre, which selects the default-cover
            // branch.
            Integer res = mMapGenre.get(mListGenre[position]);
            Log.e(TAG, "onBindViewHolder");
            if (res == null) {
                // With width 0, Picasso scales the image to 250 px high and keeps its aspect
                // ratio.
                Picasso.with(mActivity)
                        .load(R.drawable.default_genre_cover)
                        .resize(0, 250)
                        .into(holder.ivGenreCover);
            } else {
                Picasso.with(mActivity)
                        .load(res)
                        .resize(0, 250)
                        .into(holder.ivGenreCover);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (BtnClickUtils.isFastDoubleClick()) {
                        Log.e("IndexFragment", "FastDoubleClick");
                    } else {
                        // The genre comes from the row's text view, which holds the raw array
                        // entry such as "hip_hop"; what = 4 is the code the activity's handler
                        // receives.
                        Message msg = new Message();
                        msg.what = 4;
                        msg.obj = holder.tvGenreTitle.getText().toString();
                        mHandler.sendMessage(msg);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count is fixed by the genre array, independent of how many genres have covers.
            return mListGenre.length;
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView ivGenreCover;
            TextView tvGenreTitle;

            public MyViewHolder(View view) {
                super(view);
                ivGenreCover = view.findViewById(R.id.genre_cover);
                tvGenreTitle = view.findViewById(R.id.genre_title);
            }

        }
    }
}
