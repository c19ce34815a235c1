/*
 * Holds the display label for a choice row. toString keeps Object's default text rather than
 * returning the label.
 */
package app.assessment.ui;

import androidx.annotation.NonNull;

public class LabelItem {
	private String label;
	private String name = "";

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@NonNull
	@Override
	public String toString() {
		return super.toString();
	}
}
