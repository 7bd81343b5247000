package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.widget.dragdroplistview.DragDropListener;
import com.evvinia.widget.dragdroplistview.DragNDropListView;

import java.util.HashMap;

/**
 * Chooses the fields written by a custom export (export type 6) and their order. The checked
 * fields, in list order, are saved at once with ShelfSettings.setCustomExportFields; rows are
 * reordered by dragging their handle.
 */
public class ExportColumnsSelect extends ActivityBase implements DragDropListener {
	protected FieldsAdapter adapter;
	protected DragNDropListView<ValueOption> listView2 = null;

	/**
	 * One row per enabled field, text holding the field id. The fields of the saved list come first,
	 * checked and in their saved order.
	 */
	protected static class FieldsAdapter extends CheckableListAdapter {
		public FieldsAdapter(Context context, int layoutRes) {
			super(context, layoutRes);
			HashMap<String, ValueOption> byId = new HashMap<String, ValueOption>();
			for (int id : ShelfSettings.columnOrder) {
				FieldInfo field = ShelfSettings.columnInfo(id);
				if (field.kind <= 0 || field.type == 0 || !field.enabled || byId.containsKey("" + field.kind))
					continue;
				ValueOption item = new ValueOption();
				item.text = "" + field.kind;
				item.hint = field.label;
				items.add(item);
				byId.put(item.text, item);
			}
			String[] saved = ShelfSettings.customExportFields.split(",");
			for (int i = saved.length - 1; i >= 0; i--) {
				ValueOption item = byId.get(saved[i].trim());
				if (item == null)
					continue;
				item.checked = true;
				items.remove(item);
				items.add(0, item);
			}
		}

		public String getCheckedIds() {
			StringBuilder ids = new StringBuilder();
			for (ValueOption item : items) {
				if (!item.checked)
					continue;
				if (ids.length() != 0)
					ids.append(",");
				ids.append(item.text);
			}
			return ids.toString();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.edit_field_list_select);
		((TextView) findViewById(ResourceIds.field_list_title)).setText(LanguageStrings.getStringById(this, R.string.export_columns_title));

		adapter = new FieldsAdapter(this, LayoutIds.edit_field_list_row);
		adapter.changeListener = new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						saveSelection();
					}
				});
			}
		};
		listView2 = (DragNDropListView<ValueOption>) getListView2();
		listView2.setDragListener(this);
		listView2.setDragValues(adapter.items);
		listView2.dragHandleEnabled = true;
		listView2.dragHandleId = ResourceIds.field_row_handle;
		listView2.setAdapter(adapter);
		setResult(RESULT_OK);
	}

	private void saveSelection() {
		ShelfSettings.setCustomExportFields(this, adapter.getCheckedIds());
		listView2.invalidateViews();
	}

	@Override
	public void onDrop(int from, int to, Object data) {
		saveSelection();
	}

	@Override
	public void onDrag(int from, int to, ListView view) {
	}

	@Override
	public void onStartDrag(View view) {
	}

	@Override
	public void onStopDrag(View view) {
	}
}
