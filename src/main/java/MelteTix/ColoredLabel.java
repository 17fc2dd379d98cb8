/*
 * Pairs a text string with a color, both set at construction.
 */
package MelteTix;

import java.awt.Color;

final class ColoredLabel {
	ColoredLabel (MelteTix_2 toy, Color color, String text) {
		this.color = color;
		this.text = text;
	}

	String text;
	Color color;
}
