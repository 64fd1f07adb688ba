/*
 * Adapter over LevelPack objects in the order they were added. getView builds a LevelItemView or
 * refreshes a recycled one. The row id is the position, so ids shift after a removal. addPack and
 * removePack do not call notifyDataSetChanged.
 */
package labyrinth.screen.level;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The level screen's list of packs; each row is a LevelItemView.
 */
public final class LevelListAdapter extends BaseAdapter {

	// Variables
	private Context context;
	private List<LevelPack> packs = new ArrayList<LevelPack>();

	// Constructor
	public LevelListAdapter(Context context) {
		this.context = context;
	}

	// Public methods
	public final void addPack(LevelPack pack) {
		packs.add(pack);
	}

	public final void removePack(LevelPack pack) {
		// LevelPack does not override equals, so this removes that exact object.
		packs.remove(pack);
	}

	public int getCount() {
		return packs.size();
	}

	public Object getItem(int position) {
		return packs.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LevelPack pack = packs.get(position);
		// update takes completed, current, count, while the constructor takes count, completed,
		// current; keep each call in its own order.
		if (convertView instanceof LevelItemView) {
			((LevelItemView) convertView).update(pack.getName(), pack.getAuthor(),
					pack.getCompleted(), pack.getCurrent(), pack.getNumberOfLevels());
			return convertView;
		}
		return new LevelItemView(context, pack.getName(), pack.getAuthor(),
				pack.getNumberOfLevels(), pack.getCompleted(), pack.getCurrent());
	}
}
