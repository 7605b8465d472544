/*
 * Builds a copy of a MigLayout component constraint. Each setting of the CC is passed through its
 * setter as its getter returns it. The horizontal and vertical DimConstraints get new instances of
 * their own, so growing or aligning the copy in either dimension leaves the source constraint as
 * it was.
 */
package eye.util.swing;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.DimConstraint;

/**
 * MigLayout helpers the served MigLayout lacks.
 */
public class MigUtil {

	/**
	 * A copy of the constraint that can be changed without changing the
	 * original. UnitValue and BoundSize are immutable, so they are shared.
	 */
	public static CC copy(CC cc) {
		CC copy = new CC();
		// DimConstraint has setters, so sharing one instance would let a change made to the copy
		// reach the original; each dimension is therefore copied field by field.
		copy.setHorizontal(copy(cc.getHorizontal()));
		copy.setVertical(copy(cc.getVertical()));
		copy.setPos(cc.getPos());
		copy.setBoundsInGrid(cc.isBoundsInGrid());
		copy.setCellX(cc.getCellX());
		copy.setCellY(cc.getCellY());
		copy.setDockSide(cc.getDockSide());
		copy.setExternal(cc.isExternal());
		copy.setFlowX(cc.getFlowX());
		copy.setHideMode(cc.getHideMode());
		copy.setId(cc.getId());
		copy.setPadding(cc.getPadding());
		copy.setVisualPadding(cc.getVisualPadding());
		copy.setSkip(cc.getSkip());
		copy.setSpanX(cc.getSpanX());
		copy.setSpanY(cc.getSpanY());
		copy.setPushX(cc.getPushX());
		copy.setPushY(cc.getPushY());
		copy.setSplit(cc.getSplit());
		copy.setTag(cc.getTag());
		copy.setWrap(cc.isWrap());
		copy.setWrapGapSize(cc.getWrapGapSize());
		copy.setNewline(cc.isNewline());
		copy.setNewlineGapSize(cc.getNewlineGapSize());
		return copy;
	}

	/**
	 * Private overload used only by copy(CC). It copies grow and shrink with their priorities,
	 * alignment, gaps, size, groups, fill and noGrid into a new instance.
	 */
	private static DimConstraint copy(DimConstraint dim) {
		DimConstraint copy = new DimConstraint();
		copy.setGrowPriority(dim.getGrowPriority());
		copy.setGrow(dim.getGrow());
		copy.setShrinkPriority(dim.getShrinkPriority());
		copy.setShrink(dim.getShrink());
		copy.setAlign(dim.getAlign());
		copy.setGapBefore(dim.getGapBefore());
		copy.setGapAfter(dim.getGapAfter());
		copy.setSize(dim.getSize());
		copy.setSizeGroup(dim.getSizeGroup());
		copy.setEndGroup(dim.getEndGroup());
		copy.setFill(dim.isFill());
		copy.setNoGrid(dim.isNoGrid());
		return copy;
	}
}
