package se.daltaria.android.checkin;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

import se.daltaria.android.R;

/*
 * The friends list of the check-in: a name and a check box a row. The box shows and sets the
 * friend's Model, so a friend stays checked when the list is filtered anew.
 */
public class InteractiveArrayAdapter extends ArrayAdapter<Model> {
	private final Activity context;

	public InteractiveArrayAdapter(Activity context, List<Model> list) {
		super(context, R.layout.rowbuttonlayout, list);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = context.getLayoutInflater().inflate(R.layout.rowbuttonlayout, parent, false);
			CheckBox check = (CheckBox) row.findViewById(R.id.check);
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					((Model) button.getTag()).setSelected(isChecked);
				}
			});
		}
		Model model = getItem(position);
		CheckBox check = (CheckBox) row.findViewById(R.id.check);
		check.setTag(model);
		check.setChecked(model.isSelected());
		((TextView) row.findViewById(R.id.label)).setText(model.getName());
		return row;
	}
}
