package se.daltaria.android.checkin;

/*
 * One friend in the check-in list, and whether the user has checked them.
 */
public class Model {
	private final String name;
	private final long id;
	private boolean selected;

	public Model(String name, long id) {
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public long getId() {
		return id;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
