/** An emotion bubble (表情) shown over a unit until its animation has played once. */
public final class EmotionSprite {
	BattleUnit owner;
	AnimationPlayer anim;
	boolean expired;

	EmotionSprite(BattleUnit owner, AnimationPlayer anim) {
		this.owner = owner;
		this.anim = anim;
	}
}
