/** The scene's emotion bubbles (scene.effects): EmotionSprite items, added by the 表情 command. */
public final class EffectList {
	Object[] items;

	public final void add(Object item) {
		Object[] arr = new Object[items == null ? 1 : items.length + 1];
		if (items != null) {
			System.arraycopy(items, 0, arr, 0, items.length);
		}
		arr[arr.length - 1] = item;
		items = arr;
	}

	/** Drops item i: no slot is ever empty, as EventScript's 表情 reads every one. */
	public final void remove(int i) {
		Object[] arr = new Object[items.length - 1];
		System.arraycopy(items, 0, arr, 0, i);
		System.arraycopy(items, i + 1, arr, i, arr.length - i);
		items = arr;
	}
}
