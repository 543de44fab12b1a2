package listeners;

/**
 * Receives the position of the tapped card in a card list.
 */
public interface ItemSelectionListener {
	void onCardSelected(int position);
}
