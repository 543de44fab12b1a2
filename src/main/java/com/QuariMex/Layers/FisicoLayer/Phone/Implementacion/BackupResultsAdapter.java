/*
 * Shows Drive file metadata as single-line list rows, each titled by its item's title, and passes
 * the Metadata of a tapped row to the listener given at construction.
 */
package com.QuariMex.Layers.FisicoLayer.Phone.Implementacion;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.widget.DataBufferAdapter;

public class BackupResultsAdapter extends DataBufferAdapter<Metadata> {
    /**
     * Set once in the constructor and called from the click handler of every row this adapter
     * builds.
     */
    private OnFileClickListener onFileClickListener;

    public BackupResultsAdapter(Context context,OnFileClickListener onFileClickListener) {
        super(context, android.R.layout.simple_list_item_1);
        this.onFileClickListener=onFileClickListener;
    }

    public interface OnFileClickListener{
        public void onFileClicked(Metadata metadata);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a new view is inflated only when no old row is passed in; otherwise
        // its text, tag and click listener are overwritten below.
        if (convertView == null) {
            convertView = View.inflate(getContext(), android.R.layout.simple_list_item_1, null);
        }
        Metadata metadata = getItem(position);

        TextView textView=(TextView)convertView.findViewById(android.R.id.text1);
        textView.setText(metadata.getTitle());
        // The Metadata is kept as the TextView's tag so the click handler reads the item of the
        // row actually tapped, which stays correct after the view is reused for another position.
        textView.setTag(metadata);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Metadata metadata=(Metadata)view.getTag();
                onFileClickListener.onFileClicked(metadata);
            }
        });
        return (convertView);
    }
}
