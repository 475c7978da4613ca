/*
 * Backs a RecyclerView of cleanable entries: items holds the CanCleanEntity rows and
 * selectedPositions holds the indexes of the chosen rows. Each ViewHolder toggles its own row on
 * click and reports the new selection back to the adapter. Rows are bound from the entity's label,
 * its first file path and its size. The Handler passed in gets message 1 when the selection holds
 * exactly one entry after a click, and message 2 when it becomes empty. Selection is tracked by
 * index, so any change that shifts rows must clear it first.
 */
package cn.garrerex.sdclean.activity;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.garrerex.sdclean.CanCleanEntity;
import cn.garrerex.sdclean.CleanUtils;
import cn.garrerex.sdclean.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 可清理项的适配器。包含了该Recycler的数据与界面。
 */
public class CanCleanAdapter extends RecyclerView.Adapter<CanCleanAdapter.ViewHolder> {

  private List<CanCleanEntity> items = new ArrayList<CanCleanEntity>();
  /**
   * Holds indexes into items, not entity references; getSelectedItems maps them back through
   * items.get, so they only stay valid while items keeps its order.
   */
  private Set<Integer> selectedPositions = new HashSet<Integer>();

  private Context context;
  private Handler handler;

  public CanCleanAdapter(Context context, Handler handler) {
    this.context = context;
    this.handler = handler;
  }

  private void selectPosition(int position) {
    selectedPositions.add(position);
  }

  private void deselectPosition(int position) {
    selectedPositions.remove(position);
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  public void addItem(CanCleanEntity entity) {
    items.add(entity);
    notifyDataSetChanged();
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    holder.setPosition(position);
    // Holders are recycled, so the checked flag and checkbox are reset from selectedPositions on
    // every bind instead of carrying over from the row the holder showed before.
    holder.checked = selectedPositions.contains(position);
    holder.checkBox.setChecked(holder.checked);

    CanCleanEntity entity = items.get(position);
    if (entity != null) {
      holder.nameText.setText(entity.label);
      if (entity.filePaths != null && entity.filePaths.length > 0) {
        String sdPath = Environment.getExternalStorageDirectory().getPath();
        // paths located on the SD card are shown relative to it
        if (entity.filePaths[0].startsWith(sdPath)) {
          // With a storage root of /storage/emulated/0, the path
          // /storage/emulated/0/Android/data/x has the root stripped to /Android/data/x and is
          // joined onto the SD/ prefix.
          holder.pathText.setText(CleanUtils.joinPath("SD/", entity.filePaths[0].replace(sdPath, "")));
        } else {
          holder.pathText.setText(entity.filePaths[0]);
        }
      } else {
        holder.pathText.setText("");
      }
      // NOTE: 当大小为-1时，为（待加载）。当大小为-2时，为（无法加载）。
      if (entity.size == -1) {
        holder.sizeText.setText(context.getText(R.string.list_item_size_text_computing));
      }
      if (entity.size == -2) {
        holder.sizeText.setText(context.getText(R.string.list_item_size_text_compute_failed));
      }
      if (entity.size >= 0) {
        holder.sizeText.setText(CleanUtils.formatSize(entity.size));
      }
    }
  }

  /**
   * Finds the first entry whose packageName matches, stores the new size and rebinds only that
   * row; later entries with the same package name are left alone, and an unknown name changes
   * nothing.
   */
  public void updateSize(String packageName, long size) {
    for (int i = 0; i < items.size(); i++) {
      CanCleanEntity entity = items.get(i);
      if (entity.packageName.equals(packageName)) {
        entity.size = size;
        notifyItemChanged(i);
        break;
      }
    }
  }

  /**
   * Clears the selection first because removing rows shifts the indexes it holds. Every entry
   * whose packageName equals that of any entity in itemList is dropped through the iterator, which
   * allows removal during the walk, and then the whole list is redrawn.
   */
  public void removeItems(ArrayList<CanCleanEntity> itemList) {
    clearSelection();
    Iterator<CanCleanEntity> iterator = items.iterator();
    while (iterator.hasNext()) {
      CanCleanEntity entity = iterator.next();
      for (CanCleanEntity canCleanEntity : itemList) {
        if (entity.packageName.equals(canCleanEntity.packageName)) {
          iterator.remove();
          break;
        }
      }
    }
    notifyDataSetChanged();
  }

  public void addItems(List<CanCleanEntity> items) {
    this.items.addAll(items);
    notifyDataSetChanged();
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
    View view = LayoutInflater.
      from(parent.getContext()).
      inflate(R.layout.can_clean_list_item, parent, false);
    return new ViewHolder(view, this);
  }

  /**
   * The result follows HashSet iteration order, not row order.
   */
  public List<CanCleanEntity> getSelectedItems() {
    List<CanCleanEntity> items = new ArrayList<CanCleanEntity>();
    for (Integer position : this.selectedPositions) {
      items.add(this.items.get(position));
    }
    return items;
  }

  /**
   * Adds every current index and rebinds each row so its checkbox is ticked; the Handler is not
   * notified here.
   */
  public void selectAll() {
    for (int i = 0; i < items.size(); i++) {
      selectedPositions.add(i);
      notifyItemChanged(i);
    }
  }

  /**
   * Redraws all rows so that onBindViewHolder unticks every checkbox.
   */
  public void clearSelection() {
    int count = selectedPositions.size();
    selectedPositions.clear();
    notifyDataSetChanged();
  }

  public static class ViewHolder extends RecyclerView.ViewHolder {

    protected TextView nameText;
    protected TextView pathText;
    protected TextView sizeText;
    protected CheckBox checkBox;
    /**
     * Set by onBindViewHolder each time the holder is bound; it stays -1 until the first bind.
     */
    protected int position = -1;
    protected boolean checked = false;
    private final CanCleanAdapter adapter;

    public ViewHolder(View view, final CanCleanAdapter adapter) {
      super(view);
      this.nameText = (TextView) view.findViewById(R.id.appNameTextView);
      this.pathText = (TextView) view.findViewById(R.id.filePathTextView);
      this.sizeText = (TextView) view.findViewById(R.id.fileSizeTextView);
      this.checkBox = (CheckBox) view.findViewById(R.id.itemCheckBox);
      this.adapter = adapter;

      // 设置点击
      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Flips the holder's own flag, which onBindViewHolder last set from selectedPositions,
          // then mirrors it into the checkbox and the adapter's set.
          checked = !checked;
          checkBox.setChecked(checked);
          if (checked) {
            adapter.selectPosition(position);
          } else {
            adapter.deselectPosition(position);
          }
          // The size is checked after the toggle, so 1 is sent both when the first row is picked
          // and when a deselect leaves one row, and 2 is sent once the last index is removed.
          if (adapter.selectedPositions.size() == 1) {
            adapter.handler.sendEmptyMessage(1);
          }
          if (adapter.selectedPositions.size() == 0) {
            adapter.handler.sendEmptyMessage(2);
          }
        }
      });
    }

    public void setPosition(int position) {
      this.position = position;
    }
  }

}
