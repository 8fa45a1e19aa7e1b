/*
 * Builds an about screen. onCreate sets the action bar title, and onCreateView inflates a layout
 * showing the installed package's version name above a two-row list. The inner adapter fills row 0
 * with a feedback icon and text and row 1 with a rate-app icon and text. Its click listener reads
 * the tapped row's position through the outer linkList field, so that field must be set before any
 * click arrives. Row 0 opens a mail compose intent and row 1 opens a market details link for this
 * package; if no app handles either intent, the error is only logged.
 */
package com.zenrimex.presentation;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class AboutFragment extends Fragment {

    private RecyclerView linkList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException unless getActivity() is an AppCompatActivity;
        // getSupportActionBar() may return null, so the title is only set when it is not.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.about_title);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.fragment_about, container, false);

        getActivity().setTitle(getText(R.string.helper));

        // Stays empty if the package lookup fails, so the version line then ends with the label
        // followed by a single space.
        String version = "";
        String packageName = getActivity().getApplicationContext().getPackageName();
        PackageManager pm = getActivity().getPackageManager();
        try {
            // Flags 0 are enough because only versionName is read from the result.
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String about = getString(R.string.about_version) + " " + version;
        TextView versionView = (TextView) layoutView.findViewById(R.id.version);
        versionView.setText(about);

        // Kept as a field because the row click listener maps clicked views back to adapter
        // positions through this list.
        linkList = (RecyclerView) layoutView.findViewById(R.id.list_item);
        linkList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Draws divider lines between the stacked rows.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        linkList.addItemDecoration(dividerItemDecoration);

        AboutFragment.LinkAdapter adapter = new AboutFragment.LinkAdapter();
        linkList.setAdapter(adapter);

        return layoutView;
    }

    /**
     * Fixed two-row adapter with no backing data; each row's icon, text and click action are
     * chosen purely by position.
     */
    class LinkAdapter extends RecyclerView.Adapter<LinkAdapter.LinkViewHolder> {

        class LinkViewHolder extends RecyclerView.ViewHolder {
            final ImageView icon;
            final TextView text;

            LinkViewHolder(View layoutView) {
                super(layoutView);
                // Views are looked up once per holder so binding does not repeat findViewById.
                icon = (ImageView) layoutView.findViewById(R.id.icon);
                text = (TextView) layoutView.findViewById(R.id.text);
            }
        }

        @Override
        public int getItemCount() {
            // Must agree with the two cases handled in onBindViewHolder and in the click switch.
            return 2;
        }

        @Override
        public LinkViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            View layoutView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.link_list_item, viewGroup, false);
            // The position is looked up when the click happens, not captured here, because a
            // recycled view can later show another row.
            layoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Gives RecyclerView.NO_POSITION (-1) for a view no longer tied to a row,
                    // which falls to the default case and does nothing.
                    int pos = linkList.getChildAdapterPosition(view);
                    Intent intent;
                    switch (pos) {
                        case 0: {
                            try {
                                // ACTION_SENDTO with a mailto URI opens an email composer; the
                                // subject is URL-encoded, with %20 standing for spaces.
                                Uri uri = Uri.parse("mailto:support@vendor.example?subject=[Android]%20[Feedback%20from%20Presentation%20Remote]");
                                intent = new Intent(android.content.Intent.ACTION_SENDTO, uri);
                                startActivity(intent);
                            } catch (android.content.ActivityNotFoundException anfe) {
                                anfe.printStackTrace();
                            }
                            break;
                        }
                        case 1: {
                            // The market scheme needs an app store to handle it; when none exists,
                            // the ActivityNotFoundException is caught and only logged.
                            String url = "market://details?id=" + getActivity().getPackageName();
                            try {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                            } catch (android.content.ActivityNotFoundException anfe) {
                                anfe.printStackTrace();
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            });
            return new LinkViewHolder(layoutView);
        }

        @Override
        public void onBindViewHolder(LinkViewHolder holder, int position) {
            // Uses holder.getAdapterPosition() rather than the position argument; both must index
            // the same two rows, and other values leave the row unset.
            switch (holder.getAdapterPosition()) {
                case 0:
                    holder.icon.setImageResource(R.drawable.ic_feedback_white_36px);
                    holder.text.setText(R.string.feedback);
                    break;
                case 1:
                    holder.icon.setImageResource(R.drawable.ic_rate_review_white_36px);
                    holder.text.setText(R.string.setting_rateapp);
                    break;
                default:
                    break;
            }


        }

    }
}
