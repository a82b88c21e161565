/*
 * Shows recorded files in a RecyclerView and opens a popup of actions for each row.
 * onCreateViewHolder inflates a row, and its RecordViewHolder keeps the four views and listens for
 * clicks. onBindViewHolder fills in the name and the size, then shows either the raw icon or a
 * formatted duration. A click acts only when mItemClickListener is set. That listener is cast to
 * PlayerActivity, which supplies the theme context, the internal-mode flag, the list reset and the
 * menu handler.
 */
package app.records;

import android.content.Context;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.recorder.ui.RecordingHolder;
import app.ui.RecordMenuListener;
import app.util.CommonUtils;

import com.welletor.internalaudio.R;
import com.welletor.internalaudio.UI.PlayerActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Binds RecordInfo rows. The list is held, not copied, so getItemCount() always reports its current
 * size.
 */
public class RecordsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Null turns off row clicks. When set, it must be a PlayerActivity, because onClick casts it
     * to one.
     */
    public OnItemClickListener mItemClickListener;
    public LayoutInflater mInflater;
    public List<RecordInfo> mRecordFiles;

    public RecordsAdapter(Context context, List<RecordInfo> recordFiles) {

        this.mInflater = LayoutInflater.from(context);
        this.mRecordFiles = recordFiles;

    }

    @Override
    public int getItemCount() {

        return mRecordFiles.size();

    }

    /**
     * Has no methods. It only types the listener field.
     */
    public interface OnItemClickListener {

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        // attachToRoot is false because RecyclerView attaches rows itself.
        View view = this.mInflater.inflate(R.layout.records_row, viewGroup, false);

        return new RecordViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        RecordViewHolder holder = (RecordViewHolder) viewHolder;
        RecordInfo recordFile = mRecordFiles.get(position);
        String name = recordFile.name;
        //Setting the File names and other info in the list
        holder.nameView.setText(name);
        // Two decimals are always shown: a sizeMb of 1.5 reads "Size: 1.50 mb".
        holder.sizeView.setText(CommonUtils.newBuilderFrom("Size: ").append(new DecimalFormat("0.00").format(recordFile.sizeMb)).append(
                " mb").toString());
        //If the file is Pcm file then the alternate icon is set
        // Matches ".pcm" anywhere in the name. Raw rows show no duration.
        if (name.contains(".pcm")) {
            holder.durationView.setText("");
            holder.iconView.setImageResource(R.mipmap.raw_records_symbol);
        } else {
            holder.durationView.setText(formatDuration(recordFile.duration));
            holder.iconView.setImageResource(R.mipmap.records_sound_symbol);
        }
    }

    /**
     * Turns a millisecond string into mm:ss. For example, 125000 gives 2 minutes and 5 seconds,
     * shown as "02:05". Minutes above 99 print in full. A null or blank string throws
     * NumberFormatException and yields an empty string.
     */
    private String formatDuration(String durationStr) {
        try {
            long durationMillis = Long.parseLong(durationStr);
            int min = (int) (durationMillis / (1000 * 60));
            int sec = (int) ((durationMillis % (1000 * 60)) / 1000);
            String minStr = min < 10 ? "0" + min : String.valueOf(min);
            String secStr = sec < 10 ? "0" + sec : String.valueOf(sec);
            return minStr + ":" + secStr;
        } catch (NumberFormatException e) {
            return "";
        }
    }

    public class RecordViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView iconView;
        public TextView durationView;
        public TextView nameView;
        public TextView sizeView;

        public RecordViewHolder(View view) {
            super(view);
            this.nameView = view.findViewById(R.id.Records_names);
            this.durationView = view.findViewById(R.id.duration);
            this.sizeView = view.findViewById(R.id.Records_size);
            this.iconView = view.findViewById(R.id.records_icon);
            view.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            if (mItemClickListener != null) {
                // The position is read at click time, so it matches the row's current place in the
                // layout.
                int position = getLayoutPosition();
                RecordInfo recordFile = mRecordFiles.get(position);
                PlayerActivity playerActivity = (PlayerActivity) mItemClickListener;
                RecordingHolder recordHolder = new RecordingHolder(recordFile);

                Context wrapper = new ContextThemeWrapper(playerActivity, R.style.popupMenuStyle);
                PopupMenu popupMenu = new PopupMenu(wrapper, view.findViewById(R.id.records_more));
                //Inflating the Popup using xml file
                popupMenu.inflate(R.menu.records_menu);
                //Hiding the delete menu if in internal recorder mode.
                MenuItem item = popupMenu.getMenu().getItem(1);
                item.setVisible(!playerActivity.internalMode);
                // If the file is no longer on disk, the list is reloaded and a toast is shown
                // instead of the menu.
                if (!new File(recordHolder.recording.path).exists()) {
                    playerActivity.resetList();
                    Toast.makeText(playerActivity, "File does not exist", Toast.LENGTH_SHORT).show();
                } else {
                    // The handler gets the row view and position so it can act on this entry.
                    popupMenu.setOnMenuItemClickListener(new RecordMenuListener(
                            playerActivity, recordHolder, view, position));
                    //show menu icons.
                    try {
                        // Reaches PopupMenu's private mPopup helper by reflection to call
                        // setForceShowIcon(true). Any failure is only logged, and the menu still
                        // shows without icons.
                        Field popupField = PopupMenu.class.getDeclaredField("mPopup");
                        popupField.setAccessible(true);
                        Object menuPopupHelper = popupField.get(popupMenu);
                        menuPopupHelper.getClass().getDeclaredMethod("setForceShowIcon", boolean.class).invoke(menuPopupHelper, true);
                    } catch (Exception e) {
                        Log.e(PlayerActivity.TAG, "Error Showing menu Icons");
                    }
                    popupMenu.show();
                }
            }
        }
    }
}
