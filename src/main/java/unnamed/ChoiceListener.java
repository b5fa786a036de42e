/*
 * Callback through which a widget reports the value chosen on it.
 */
package unnamed;

public interface ChoiceListener
{
 void onItemChosen(Widget widget, int choice);
}
