/** Handles what the payment screen (GameWorld) selects: a focused row, its OK or its back button. */
public interface Navigator {
	void onSelect(SceneObject item);
}
