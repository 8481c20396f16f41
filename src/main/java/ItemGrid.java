/*
 * Lays out and paints a scrollable grid of entries (plain items, equipment, skills, properties and
 * silver amounts) on an LCDUI Graphics, and moves one selection through it. The add methods append
 * entries and set grid-wide mode flags, and drawItem reads those flags to choose one drawing
 * branch for every cell. setSlotSize must run before setSlotGrid, which derives the column count,
 * the visible rows and the final cell width and row gap. navigateGrid moves selectedIndex and
 * restarts the sliding text. paint scrolls so the selected row is visible, draws each visible cell
 * through drawItem, and adds a scroll bar when the rows do not all fit.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemGrid {

    // --- Grid dimensions ---
    /** Number of items per row. */
    private byte columnCount = 1;
    /** Item slot width in pixels. */
    private short cellWidth;
    /** Item slot height in pixels. */
    private short cellHeight;
    /** Left padding inside the grid area. */
    private short horizontalPadding = 6;
    /** Top padding inside the grid area. */
    private short verticalPadding = 6;
    /** Horizontal gap between columns. */
    private short columnGap = 8;
    /** Vertical gap between rows. */
    private short rowGap = 2;

    /**
     * -1 means no selection. The getters then return null or 0, and paint draws no highlighted
     * cell. navigateGrid steps from this value, so from -1 the forward step lands on 0 and the
     * backward step without wrap lands nowhere and reports a hard stop.
     */
    short selectedIndex = -1;

    // --- Scrolling ---
    /** First visible row index. */
    private short scrollRow;
    /** Number of visible rows. */
    private byte visibleRows = 1;
    /**
     * These colours are static, so changing one recolours the scroll bar of every grid. paint
     * passes both to ArrayUtil.drawScrollBar only when there are more rows than fit.
     */
    static int scrollTrackColor = 0x360e0e;
    static int scrollThumbColor = 0xffeb6c;

    // --- Display mode ---
    /** 1 appends the count to item names. */
    byte displayMode;

    // --- Item data ---
    /** Grid entries. */
    ItemEntry[] items;

    // --- Appearance ---
    public static Image cornerBorderImage;
    /**
     * Static and loaded lazily the first time an equipment entry with attachments is measured.
     * After that, every grid shares it. In equipment mode it is drawn only under the same shop
     * condition that loaded it, so it is already set when it is drawn.
     */
    public static Image countBadgeImage;

    // --- Bounds ---
    private short areaX;
    private short areaY;
    private short areaWidth;
    /**
     * Only setSlotGrid sets these bounds. paint uses them for the grid origin and the centring
     * offset, and places the scroll bar at areaX + areaWidth, just past the right edge.
     */
    private short areaHeight;

    // --- Flags ---
    /** Highlights the selected cell. */
    boolean drawCellHighlight = true;
    /** Centered icon-and-text cells. */
    boolean centeredMode;
    /**
     * When this is true and there are fewer entries than visible rows, paint moves every drawn row
     * down by half of the unused height.
     */
    boolean centerWhenShort;
    /**
     * Read only by the skill-mode branch of drawItem, where it switches the name text from black
     * to white.
     */
    boolean whiteText;

    // --- Internal modes ---
    private boolean equipMode;
    /**
     * The add methods set these grid-wide flags, and no code here clears them, including
     * clearItems. A grid that once received skills keeps drawing in skill mode after it is cleared
     * unless a branch checked earlier applies.
     */
    private boolean skillMode;
    private boolean propMode;
    /** Entries drawn with a frame icon and sliding text. */
    boolean slotMode;

    // --- Sliding text on highlight ---
    private short slideOffset;
    /**
     * Counts calls to updateScrollOffset while the text pauses at either end. navigateGrid sets it
     * back to 0 together with slideOffset.
     */
    private short slideDelay;
    /**
     * updateScrollOffset sets this to 8 on every call, so the pause at each end always lasts 8
     * selected-cell paints.
     */
    private short slideDelayMax;

    // --- Frame image (240btbx01.png) ---
    /** Frame strip used in slot mode. */
    private Image slotFrameImage;

    // --- Level-up effect ---
    private AnimationPlayer[] enhanceEffects;
    /**
     * A sixth player, created once the last of the five staggered players reaches its final frame.
     * drawLevelUpEffects sets it back to null whenever the current turn's input is not locked.
     */
    private AnimationPlayer bonusFrameEffect;

    /**
     * Sets slot cell dimensions.
     */
    public final void setSlotSize(int w, int h) {
        // Sets the base cell size. setSlotGrid computes the column count from cellWidth and then
        // overwrites it with the widened width, so this call must come first, and must be repeated
        // before setSlotGrid is called again.
        cellWidth = (short) w;
        cellHeight = (short) h;
    }

    /**
     * Sets grid area, computes column/row layout.
     */
    public final void setSlotGrid(int x, int y, int w, int h) {
        // setSlotGrid also overwrites rowGap with the spread value. A second call without a new
        // setSlotSize therefore starts from the widened cellWidth and the changed rowGap, and it
        // can give a different layout.
        areaX = (short) x;
        areaY = (short) y;
        areaWidth = (short) w;
        areaHeight = (short) h;

        // Compute column count from available width
        int cols = ((areaWidth - horizontalPadding) - ArrayUtil.scrollBarWidth)
            / (cellWidth + columnGap);
        // Example with a scroll bar width of 4: areaWidth 200, padding 6, cellWidth 40 and gap 8
        // give (200-6-4)/48 = 3 columns. The lines below then widen each cell to (200-6-4-3*8)/3 =
        // 54. A zero or negative quotient falls back to one column, so later divisions by
        // columnCount stay valid.
        if (cols > 0) {
            columnCount = (byte) cols;
        } else {
            columnCount = 1;
        }

        // Distribute horizontal space evenly among columns
        cellWidth = (short) ((areaWidth - horizontalPadding
            - ArrayUtil.scrollBarWidth
            - columnCount * columnGap)
            / columnCount);

        // Compute row count (visibleRows) from available height
        int rows = ((areaHeight - verticalPadding))
            / (cellHeight + rowGap);
        // Example: areaHeight 100, padding 6, cellHeight 20 and rowGap 2 give 94/22 = 4 rows. The
        // lines below then spread the leftover height into the gap, so rowGap becomes (94-4*20)/4
        // = 3. With fewer than one whole row, visibleRows falls back to 1.
        if (rows > 0) {
            visibleRows = (byte) rows;
        } else {
            visibleRows = 1;
        }

        // Distribute vertical space evenly among rows
        rowGap = (short) ((areaHeight - verticalPadding -
            visibleRows * cellHeight) / visibleRows);
    }

    // --- Getters ---

    /** Returns name of the selected item. */
    public final String getSelectedName() {
        // Each getter checks the index against both ends and a null array. So -1, an index past
        // the end after clearItems, or an empty grid gives null (or 0 for the count) and no
        // exception.
        if (selectedIndex >= 0 && items != null
                && selectedIndex < items.length) {
            return items[selectedIndex].name;
        }
        return null;
    }

    /** Returns count of the selected item. */
    public final short getSelectedCount() {
        if (selectedIndex >= 0 && items != null
                && selectedIndex < items.length) {
            return items[selectedIndex].count;
        }
        return 0;
    }

    /** Returns the selected item. */
    public final ItemEntry getSelectedItem() {
        if (selectedIndex >= 0 && items != null
                && selectedIndex < items.length) {
            return items[selectedIndex];
        }
        return null;
    }

    /** Returns the selected equipment. */
    public final Effect getSelectedEquipment() {
        if (selectedIndex >= 0 && items != null
                && selectedIndex < items.length) {
            return items[selectedIndex].equipment;
        }
        return null;
    }

    /** Returns the selected skill. */
    public final Inventory getSelectedSkill() {
        if (selectedIndex >= 0 && items != null
                && selectedIndex < items.length) {
            return items[selectedIndex].skill;
        }
        return null;
    }

    /** Returns the selected property. */
    public final Skill getSelectedProperty() {
        if (selectedIndex >= 0 && items != null
                && selectedIndex < items.length) {
            return items[selectedIndex].property;
        }
        return null;
    }

    /** Returns number of items. */
    public final int getItemCount() {
        // paint relies on this returning 0 for a null array when it decides whether to centre a
        // short list.
        if (items != null) {
            return items.length;
        }
        return 0;
    }

    // --- Item management ---

    /**
     * Adds a generic item.
     */
    public final void addItem(String name, Image icon, int iconW,
            int iconH, int iconFrame, int count, int nameColor,
            int countColor) {
        // The array grows by exactly one slot per add, and the old entries are copied across.
        // Entries therefore keep insertion order, and an entry's index is its grid position. Each
        // add copies the whole array.
        if (items == null) {
            items = new ItemEntry[1];
        } else {
            ItemEntry[] expanded = new ItemEntry[items.length + 1];
            System.arraycopy(items, 0, expanded, 0, items.length);
            items = expanded;
        }
        // The new entry always takes the last slot, because the array was just made one longer.
        // The other add methods follow the same pattern.
        items[items.length - 1] = new ItemEntry(
            name, icon, iconW, iconH, iconFrame,
            count, nameColor, countColor);
    }

    /**
     * Adds an equipment item to the grid.
     */
    public final void addEquipment(Effect equipment) {
        if (items == null) {
            items = new ItemEntry[1];
        } else {
            ItemEntry[] expanded = new ItemEntry[items.length + 1];
            System.arraycopy(items, 0, expanded, 0, items.length);
            items = expanded;
        }
        items[items.length - 1] = new ItemEntry(equipment);
        // Setting this grid-wide flag makes drawItem use the equipment branch for every cell,
        // unless slotMode or propMode is set, since those are checked first.
        equipMode = true;
    }

    /**
     * Adds equipment drawn with the given frame.
     */
    public final void addAnimatedEquipment(
            Effect equipment, byte frame) {
        if (items == null) {
            items = new ItemEntry[1];
        } else {
            ItemEntry[] expanded = new ItemEntry[items.length + 1];
            System.arraycopy(items, 0, expanded, 0, items.length);
            items = expanded;
        }
        items[items.length - 1] = new ItemEntry(equipment);
        items[items.length - 1].frame = frame;
        // Only the entry's own flag is set here, not the grid's. The slot-mode branch of drawItem
        // reads this per-entry flag and draws the stored frame index from the frame strip.
        items[items.length - 1].equipMode = true;
    }

    /**
     * Adds a skill item to the grid.
     */
    public final void addSkill(Inventory skill) {
        if (items == null) {
            items = new ItemEntry[1];
        } else {
            ItemEntry[] expanded = new ItemEntry[items.length + 1];
            System.arraycopy(items, 0, expanded, 0, items.length);
            items = expanded;
        }
        items[items.length - 1] = new ItemEntry(skill);
        // Like addEquipment: this switches the whole grid to skill-mode drawing unless slotMode,
        // propMode or equipMode is set, since those are checked first.
        skillMode = true;
    }

    /**
     * Adds a skill drawn with the given frame.
     */
    public final void addAnimatedSkill(
            Inventory skill, byte frame) {
        if (items == null) {
            items = new ItemEntry[1];
        } else {
            ItemEntry[] expanded = new ItemEntry[items.length + 1];
            System.arraycopy(items, 0, expanded, 0, items.length);
            items = expanded;
        }
        items[items.length - 1] = new ItemEntry(skill);
        items[items.length - 1].frame = frame;
        // The per-entry skillMode flag and the frame are read only by the slot-mode branch of
        // drawItem.
        items[items.length - 1].skillMode = true;
    }

    /**
     * Adds a property item to the grid.
     */
    public final void addProperty(Skill property) {
        if (items == null) {
            items = new ItemEntry[1];
        } else {
            ItemEntry[] expanded = new ItemEntry[items.length + 1];
            System.arraycopy(items, 0, expanded, 0, items.length);
            items = expanded;
        }
        items[items.length - 1] = new ItemEntry(property);
        // propMode is checked right after slotMode in drawItem, so it overrides equipMode and
        // skillMode for the whole grid.
        propMode = true;
    }

    /**
     * Adds a silver item.
     */
    public final void addSilver(int silver, byte frame) {
        if (items == null) {
            items = new ItemEntry[1];
        } else {
            ItemEntry[] expanded = new ItemEntry[items.length + 1];
            System.arraycopy(items, 0, expanded, 0, items.length);
            items = expanded;
        }
        items[items.length - 1] = new ItemEntry();
        // The amount is narrowed to a short, so values above 32767 wrap to other values, negative
        // ones included. The slot-mode branch draws a silver entry only when the stored value is
        // above 0.
        items[items.length - 1].silver = (short) silver;
        items[items.length - 1].frame = frame;
        items[items.length - 1].silverMode = true;
    }

    /** Clears all items and resets layout. */
    public final void clearItems() {
        // Resets the entries and the layout counts, but not selectedIndex, the mode flags or the
        // cell size. setSlotGrid has to be called again to get back more than one column and row.
        items = null;
        columnCount = 1;
        visibleRows = 1;
        scrollRow = 0;
    }

    // --- Navigation ---

    /**
     * Handles 2D grid navigation.
     * @param key key code
     * @param allowWrap whether to wrap at edges
     * @return true only on hard stop
     */
    public final boolean navigateGrid(int key, boolean allowWrap) {
        // A new selection starts its sliding text from the left with a fresh pause. These two
        // lines run even when the key is ignored.
        slideDelay = 0;
        slideOffset = 0;

        // Key 2 steps back one index. At index 0 (or -1) it either wraps to the last entry or
        // returns true as a hard stop. With no entries it does nothing and returns false.
        if (key == 2) {
            if (items != null) {
                if (selectedIndex > 0) {
                    selectedIndex--;
                } else if (allowWrap) {
                    selectedIndex = (short)(items.length - 1);
                } else {
                    return true;
                }
            }
            return false;
        }
        // Key 5 steps forward one index. At the last entry it either wraps to 0 or returns true.
        // From -1 it moves to 0.
        if (key == 5) {
            if (items != null) {
                if (selectedIndex < items.length - 1) {
                    selectedIndex++;
                } else if (allowWrap) {
                    selectedIndex = 0;
                } else {
                    return true;
                }
            }
            return false;
        }
        // Key 1 moves back one whole row when possible, and otherwise one index. Example with 3
        // columns: index 4 goes to 1, index 2 goes to 1, and index 0 wraps to the last entry or
        // returns true.
        if (key == 1) {
            if (items != null) {
                if (selectedIndex >= columnCount) {
                    selectedIndex -= columnCount;
                } else if (selectedIndex > 0) {
                    selectedIndex--;
                } else if (allowWrap) {
                    selectedIndex = (short)(items.length - 1);
                } else {
                    return true;
                }
            }
            return false;
        }
        // Key 6 moves forward one whole row when a full row remains, and otherwise one index.
        // Example with 10 entries and 3 columns: 6 goes to 9, 7 goes to 8 because 7 is not below
        // 10-3, and 9 wraps to 0 or returns true.
        if (key == 6) {
            if (items != null) {
                if (selectedIndex < items.length - columnCount) {
                    selectedIndex += columnCount;
                } else if (selectedIndex + 1 <= items.length - 1) {
                    selectedIndex++;
                } else if (allowWrap) {
                    selectedIndex = 0;
                } else {
                    return true;
                }
            }
            return false;
        }
        // Any other key leaves the selection unchanged and returns false, but the sliding text has
        // still been reset above.
        return false;
    }

    // =====================================================
    // Painting
    // =====================================================

    /**
     * Draws the grid.
     */
    public final void paint(Graphics g) {
        // Debug border
        if (DebugFlags.enabled) {
            g.setColor(0x000000);
            g.drawRect(areaX, areaY,
                areaWidth, areaHeight);
        }

        // Center offset when fewer items than rows
        short centerOffsetY = 0;
        // The offset counts entries, not rows. Example: areaHeight 100, padding 6, 2 entries,
        // cellHeight 20 and rowGap 3 give (94 - 2*23)/2 = 24 pixels of downward shift.
        if (centerWhenShort && getItemCount() < visibleRows) {
            centerOffsetY = (short)((areaHeight - verticalPadding
                - getItemCount() * (cellHeight + rowGap)) / 2);
        }

        // Ensure selected row is visible
        if (selectedIndex >= 0 && selectedIndex / columnCount < scrollRow) {
            // If the selected row is above the first visible row, it becomes the first visible
            // row.
            scrollRow = (short)(selectedIndex / columnCount);
        }
        // If the selected row is past the last visible row, it becomes the last one. Example: 3
        // columns, 4 visible rows and selectedIndex 14 give row 4, so scrollRow becomes 4-4+1 = 1.
        // This runs before drawing, so every paint shows the selection.
        if (selectedIndex / columnCount
                > scrollRow + visibleRows - 1) {
            scrollRow = (short)(selectedIndex / columnCount
                - visibleRows + 1);
        }

        // Draw visible items
        for (int i = scrollRow * columnCount; items != null
                && i < items.length
                && i < scrollRow * columnCount
                    + visibleRows * columnCount; i++) {
            // The loop covers indices scrollRow*columnCount up to one full page further, and stops
            // early at the end of the array. The x position comes from the column (i %
            // columnCount). The y position comes from the row counted from the first visible row.
            int baseX = areaX + horizontalPadding;
            int baseY = areaY + verticalPadding + centerOffsetY;

            // The selected cell gets the highlight frame and sliding text only when
            // drawCellHighlight is true. Otherwise it is drawn like any other cell.
            if (selectedIndex == i) {
                if (drawCellHighlight) {
                    drawItem(g, items[i],
                        baseX + (cellWidth + columnGap) * (i % columnCount),
                        baseY + (i - scrollRow * columnCount)
                            / columnCount * (cellHeight + rowGap),
                        true);
                } else {
                    drawItem(g, items[i],
                        baseX + (cellWidth + columnGap) * (i % columnCount),
                        baseY + (i - scrollRow * columnCount)
                            / columnCount * (cellHeight + rowGap),
                        false);
                }
            } else if (selectedIndex != i) {
                drawItem(g, items[i],
                    baseX + (cellWidth + columnGap) * (i % columnCount),
                    baseY + (i - scrollRow * columnCount)
                        / columnCount * (cellHeight + rowGap),
                    false);
            }
        }

        // Scrollbar
        if (items != null) {
            // totalRows is the entry count divided by columns, rounded up. For example, 10 entries
            // in 3 columns make 4 rows.
            int totalRows = items.length / columnCount;
            if (items.length % columnCount != 0) {
                totalRows++;
            }
            if (totalRows > visibleRows) {
                // The thumb size and position are scaled to 0–100. With 4 total rows, 2 visible
                // and the selection in row 2, this passes 2*100/4 = 50 and 2*100/3 = 66. totalRows
                // - 1 is at least 1 here because totalRows exceeds visibleRows.
                ArrayUtil.drawScrollBar(g,
                    areaX + areaWidth, areaY, areaHeight,
                    scrollTrackColor, scrollThumbColor,
                    visibleRows * 100 / totalRows,
                    selectedIndex / columnCount * 100 / (totalRows - 1),
                    3);
            }
        }
    }

    /**
     * Draws a single grid item.
     */
    private void drawItem(Graphics g, ItemEntry item,
            int drawX, int drawY, boolean selected) {

        // Debug border
        if (DebugFlags.enabled) {
            g.setColor(0xff0000);
            g.drawRect(drawX, drawY,
                cellWidth, cellHeight);
        }

        // --- Slot mode with frame icons ---
        if (slotMode) {
            // Slot mode measures the content in neededWidth, clips it to maxVisible when it is too
            // wide, and lets the selected cell slide. The same measured width drives the clip
            // restore and updateScrollOffset below.
            int neededWidth;
            int maxVisible;
            int textColor;
            int textX;

            // Lazy-load frame image
            if (slotFrameImage == null) {
                // Loaded on first use and kept in the instance. The strip is read as four frames
                // stacked vertically, each a quarter of the image height.
                slotFrameImage = ImageLoader.loadImage(
                    "/battle/240btbx01.png", 0);
            }

            // Unselected cells use gray text at the cell's left edge. The selected cell uses white
            // text shifted by the current slideOffset.
            textX = drawX;
            textColor = 0x888888;

            if (selected) {
                // Draw selection frame
                MenuScreen.drawSlotFrame(g, drawX, drawY,
                    cellWidth, cellHeight);
                textColor = 0xffffff;
                textX = drawX + slideOffset;
            }

            // The base width of 2 is kept when no sub-branch below matches, for example an
            // equipment id that findIndex does not find. In that case nothing is clipped and the
            // text does not slide.
            neededWidth = 2;
            maxVisible = cellWidth;
            if (ModeState.activeMode != null) {
                // While ModeState.activeMode is set, five digit widths are kept free at the right
                // of the cell, so the text area is narrower.
                maxVisible = cellWidth - 5 * ArrayUtil.digits9W;
            }

            // Unrevealed entries skip all three sub-branches and show frame 3 with a fixed
            // placeholder text.
            if (item.revealed) {
                if (item.equipMode && item.equipment != null) {
                    // --- Equipment sub-mode ---
                    neededWidth = 2 + slotFrameImage.getWidth();

                    short equipIdx =
                        Effect.findIndex(
                            item.equipment.itemId);
                    if (equipIdx >= 0) {
                        neededWidth += 2
                            + ArrayUtil.font.stringWidth(
                                Effect.equipNames[equipIdx]);
                        // An attached badge adds its width to the measured content, so entries
                        // with attachments reach the sliding width sooner.
                        if (item.equipment.attachments != null) {
                            if (countBadgeImage == null) {
                                countBadgeImage =
                                    ImageLoader.loadImage(
                                        "/sys/240menust44.png",
                                        0);
                            }
                            neededWidth += 2
                                + countBadgeImage.getWidth();
                        }

                        // When the content is too wide, the clip stops it at maxVisible and the
                        // slid textX is kept. When it fits, textX goes back to the cell edge, so
                        // text that fits never moves even if slideOffset is nonzero.
                        if (neededWidth > maxVisible) {
                            g.setClip(drawX, drawY,
                                maxVisible, cellHeight);
                        } else {
                            textX = drawX;
                        }

                        // Draw item frame icon
                        int iconDrawX = textX + 2;
                        // The frame index comes from the entry, as set by addAnimatedEquipment.
                        // The icon is centred vertically using the height of one frame:
                        // (cellHeight - frameHeight) / 2.
                        ArrayUtil.drawImageFrame(g,
                            slotFrameImage,
                            slotFrameImage.getWidth(),
                            slotFrameImage.getHeight() / 4,
                            item.frame, iconDrawX,
                            drawY + (cellHeight
                                - slotFrameImage.getHeight()
                                    / 4) / 2,
                            20);

                        textX = iconDrawX
                            + slotFrameImage.getWidth() + 2;

                        // The equipment level is 1-based: level - 1 indexes the name,
                        // bright-colour and dim-colour tables. The selected cell uses levelColors
                        // and the others use dimColors, so a level of 0 or a level beyond the
                        // tables would throw.
                        if (selected) {
                            ArrayUtil.drawOutlined(g,
                                new StringBuffer()
                                    .append(
                                        Effect.equipNames[equipIdx])
                                    .append("(")
                                    .append(
                                        Effect.levelNames[
                                            item.equipment.level
                                                - 1])
                                    .append(")")
                                    .toString(),
                                textX,
                                drawY + (cellHeight
                                    - ArrayUtil.fontHeight) / 2,
                                Effect.levelColors[
                                    item.equipment.level - 1],
                                0, 20);
                        } else {
                            ArrayUtil.drawOutlined(g,
                                new StringBuffer()
                                    .append(
                                        Effect.equipNames[equipIdx])
                                    .append("(")
                                    .append(
                                        Effect.levelNames[
                                            item.equipment.level
                                                - 1])
                                    .append(")")
                                    .toString(),
                                textX,
                                drawY + (cellHeight
                                    - ArrayUtil.fontHeight) / 2,
                                Effect.dimColors[
                                    item.equipment.level - 1],
                                0, 20);
                        }
                    }
                } else if (item.skillMode
                        && item.skill != null) {
                    // --- Skill sub-mode ---
                    short skillIdx =
                        Inventory.indexOf(
                            item.skill.itemId);
                    // A skill id that Inventory.indexOf does not find draws nothing and leaves
                    // neededWidth at 2.
                    if (skillIdx >= 0) {
                        neededWidth = 2
                            + slotFrameImage.getWidth();

                        Image skillIcon = null;
                        byte iconW = 0;
                        byte iconH = 0;
                        byte iconFrame = 0;

                        // Each icons row holds an icon id in slot 0 and a 1-based frame number in
                        // slot 1, which is why 1 is subtracted. Without an icons table, no type
                        // icon is drawn and none of its width is counted.
                        if (Inventory.icons != null) {
                            byte iconId =
                                Inventory.icons[skillIdx][0];
                            skillIcon =
                                Effect.getIconImage(iconId);
                            iconW =
                                Effect.getIconSize(iconId)[0];
                            iconH =
                                Effect.getIconSize(iconId)[1];
                            iconFrame = (byte)
                                (Inventory.icons[skillIdx][1]
                                    - 1);
                        }

                        if (skillIcon != null) {
                            neededWidth += iconW + 2;
                        }

                        // The number shown is count minus level, the same value the skill branch
                        // appends when displayMode is 1.
                        String skillText =
                            new StringBuffer()
                                .append(Inventory.itemNames[skillIdx])
                                .append(" x ")
                                .append(item.skill.count
                                    - item.skill.level)
                                .toString();
                        neededWidth += 2
                            + ArrayUtil.font.stringWidth(
                                skillText);

                        if (neededWidth > maxVisible) {
                            g.setClip(drawX, drawY,
                                maxVisible, cellHeight);
                        } else {
                            textX = drawX;
                        }

                        // Draw item frame icon
                        int iconDrawX = textX + 2;
                        ArrayUtil.drawImageFrame(g,
                            slotFrameImage,
                            slotFrameImage.getWidth(),
                            slotFrameImage.getHeight() / 4,
                            item.frame, iconDrawX,
                            drawY + (cellHeight
                                - slotFrameImage.getHeight()
                                    / 4) / 2,
                            20);

                        // Draw skill type icon
                        textX = iconDrawX
                            + slotFrameImage.getWidth() + 2;
                        // The type icon sits just right of the frame icon and pushes the text
                        // further right by its width plus 2.
                        if (skillIcon != null) {
                            iconDrawX = iconDrawX
                                + slotFrameImage.getWidth()
                                + 2;
                            ArrayUtil.drawImageFrame(g,
                                skillIcon, iconW, iconH,
                                iconFrame, iconDrawX,
                                drawY + (cellHeight - iconH) / 2,
                                20);
                            textX = iconDrawX + iconW + 2;
                        }

                        g.setColor(textColor);
                        g.drawString(skillText, textX,
                            drawY + (cellHeight
                                - ArrayUtil.fontHeight) / 2,
                            20);
                    }
                } else if (item.silverMode
                        && item.silver > 0) {
                    // --- Silver sub-mode ---
                    neededWidth = 2
                        + slotFrameImage.getWidth();

                    // The label text is a fixed literal followed by the amount, and its width
                    // decides whether the cell clips and slides.
                    String silverText = "银两："
                        + item.silver;
                    neededWidth += 2
                        + ArrayUtil.font.stringWidth(
                            silverText);

                    if (neededWidth > maxVisible) {
                        g.setClip(drawX, drawY,
                            maxVisible, cellHeight);
                    } else {
                        textX = drawX;
                    }

                    // Draw frame icon
                    int iconDrawX = textX + 2;
                    ArrayUtil.drawImageFrame(g,
                        slotFrameImage,
                        slotFrameImage.getWidth(),
                        slotFrameImage.getHeight() / 4,
                        item.frame, iconDrawX,
                        drawY + (cellHeight
                            - slotFrameImage.getHeight()
                                / 4) / 2,
                        20);

                    textX = iconDrawX
                        + slotFrameImage.getWidth() + 2;
                    g.setColor(textColor);
                    g.drawString(silverText, textX,
                        drawY + (cellHeight
                            - ArrayUtil.fontHeight) / 2,
                        20);
                }

                // Revealed, selected cells also play the level-up animations near the bottom of
                // the cell, 10 pixels above its lower edge.
                if (selected) {
                    drawLevelUpEffects(g, drawX,
                        drawY + cellHeight - 10);
                }
            } else {
                // Unrevealed: just show frame + "？？？？"
                neededWidth = 2 + slotFrameImage.getWidth();

                // Unrevealed entries still measure their placeholder text, so a narrow cell clips
                // and slides it like any other text.
                String unknownText = "？？？？";
                neededWidth += 2
                    + ArrayUtil.font.stringWidth(
                        unknownText);

                if (neededWidth > maxVisible) {
                    g.setClip(drawX, drawY,
                        maxVisible, cellHeight);
                } else {
                    textX = drawX;
                }

                // Draw frame icon (index 3)
                int iconDrawX = textX + 2;
                ArrayUtil.drawImageFrame(g,
                    slotFrameImage,
                    slotFrameImage.getWidth(),
                    slotFrameImage.getHeight() / 4,
                    3, iconDrawX,
                    drawY + (cellHeight
                        - slotFrameImage.getHeight()
                            / 4) / 2,
                    20);

                textX = iconDrawX
                    + slotFrameImage.getWidth() + 2;
                g.setColor(textColor);
                g.drawString(unknownText, textX,
                    drawY + (cellHeight
                        - ArrayUtil.fontHeight) / 2,
                    20);
            }

            // Restore clip
            if (neededWidth > maxVisible) {
                // The clip is reset to the whole screen, not to whatever clip was set before
                // drawItem. Callers must not rely on their own clip surviving a clipped cell.
                g.setClip(0, 0,
                    GameMain.instance.screenWidth,
                    GameMain.instance.screenHeight);
            }

            // Debug border
            if (DebugFlags.enabled) {
                g.setColor(0x0000ff);
                g.drawRect(drawX, drawY,
                    maxVisible, cellHeight);
            }

            // Sliding text on highlight
            if (selected) {
                // Only the selected cell advances the shared slide state, once per paint, using
                // this cell's measured and visible widths.
                updateScrollOffset(neededWidth,
                    maxVisible);
            }

        } else if (propMode) {
            // --- Property mode ---
            int textX = drawX;
            int textW;
            int maxVisible;
            int textColor;

            // Property mode draws the name with sliding text on the left and a cost number with an
            // icon at the right.
            if (selected) {
                MenuScreen.drawSlotFrame(g, drawX, drawY,
                    cellWidth, cellHeight);
                textX = drawX + slideOffset;
            }

            textColor = 0xffffff;

            if (item.property != null) {
                String propName =
                    Skill.getSkillName(
                        item.property.level);

                textW = ArrayUtil.font.stringWidth(propName)
                    + 3;
                // Two number columns are kept free: three digits of table 8 plus 10, and three
                // digits of table 7 plus 10. Example with every digit 6 wide and a 120-pixel cell:
                // 120 - 28 - 28 = 64 pixels for the name, fewer while activeMode is set.
                maxVisible = cellWidth
                    - (3 * ArrayUtil.digits8W + 10)
                    - (3 * ArrayUtil.digits7W + 10);
                if (ModeState.activeMode != null) {
                    maxVisible -= 5 * ArrayUtil.digits9W;
                }

                // Gray out when the stat is below the required value
                int baseValue =
                    Skill.calcEffect(
                        GameMain.instance.scene
                            .turn.actor,
                        (short) item.property.level,
                        item.property.currentLevel,
                        (byte) 1);

                // Outside a scripted battle, the name turns gray when the acting unit's relevant
                // stat is below baseValue, or when its seal counter is positive. During a scripted
                // battle the text stays white.
                if (!GameMain.instance.scene
                        .script.scriptBattle) {
                    // Type flag slot 2 equal to 1 compares against statBonuses[5]. Every other
                    // type compares against statBonuses[34]. The same flag chooses the cost icon
                    // below.
                    if (Skill.getTypeFlags(
                            item.property.level)[2] == 1) {
                        if (GameMain.instance.scene
                                .turn
                                .actor.statBonuses[5]
                                < baseValue) {
                            textColor = 0x888888;
                        }
                    } else {
                        if (GameMain.instance.scene
                                .turn
                                .actor.statBonuses[34]
                                < baseValue) {
                            textColor = 0x888888;
                        }
                    }
                    // turnCounters is checked for null before it is indexed, so a unit without
                    // counters is never grayed by this rule.
                    if (GameMain.instance.scene
                            .turn
                            .actor.turnCounters != null
                            && GameMain.instance.scene
                                .turn
                                .actor.turnCounters[
                                    BattleUnit.sealStatus]
                                > 0) {
                        textColor = 0x888888;
                    }
                }

                // Same rule as in the other modes: clip and keep the slid position only when the
                // name is wider than maxVisible, otherwise draw it at the cell edge.
                if (textW > maxVisible) {
                    g.setClip(drawX, drawY,
                        maxVisible, cellHeight);
                } else {
                    textX = drawX;
                }

                g.setColor(textColor);
                g.drawString(propName, textX,
                    drawY + (cellHeight
                        - ArrayUtil.fontHeight) / 2,
                    20);

                if (textW > maxVisible) {
                    g.setClip(0, 0,
                        GameMain.instance.screenWidth,
                        GameMain.instance.screenHeight);
                }

                if (DebugFlags.enabled) {
                    g.setColor(0x0000ff);
                    g.drawRect(drawX, drawY,
                        maxVisible, cellHeight);
                }

                if (selected) {
                    updateScrollOffset(textW,
                        maxVisible);
                }

                // Draw cost
                if (ArrayUtil.digits7 == null) {
                    // The digit tables are loaded on demand before the cost number needs them.
                    ArrayUtil.loadTable(7);
                }
                if (ArrayUtil.digits8 == null) {
                    ArrayUtil.loadTable(8);
                }

                byte[] typeFlags =
                    Skill.getTypeFlags(
                        item.property.level);
                // Flag value 1 draws the main icon with table-7 digits, and value 2 draws the
                // alternate icon with table-9 digits. Any other value draws no cost. Both icons
                // sit just right of maxVisible, and the number is drawn at the cell's right edge.
                if (typeFlags[2] != 1) {
                    if (typeFlags[2] == 2) {
                        if (MenuScreen.altIcon == null) {
                            MenuScreen.altIcon =
                                ImageLoader.loadImage(
                                    "/sys/240menust29.png", 0);
                        }
                        g.drawImage(
                            MenuScreen.altIcon,
                            drawX + maxVisible + 2,
                            drawY + (cellHeight
                                - MenuScreen.altIcon
                                    .getHeight()) / 2,
                            20);
                        // The vertical position uses digits7H even though this branch draws
                        // table-9 digits, so the two branches line up on the same baseline.
                        ArrayUtil.drawNumber(g,
                            baseValue,
                            drawX + cellWidth,
                            drawY + (cellHeight
                                - ArrayUtil.digits7H) / 2,
                            ArrayUtil.digits9,
                            ArrayUtil.digits9W,
                            ArrayUtil.digits9H,
                            24);
                    }
                } else {
                    if (MenuScreen.mainIcon == null) {
                        MenuScreen.mainIcon =
                            ImageLoader.loadImage(
                                "/sys/240menust28.png", 0);
                    }
                    g.drawImage(
                        MenuScreen.mainIcon,
                        drawX + maxVisible + 2,
                        drawY + (cellHeight
                            - MenuScreen.mainIcon
                                .getHeight()) / 2,
                        20);
                    ArrayUtil.drawNumber(g,
                        baseValue,
                        drawX + cellWidth,
                        drawY + (cellHeight
                            - ArrayUtil.digits7H) / 2,
                        ArrayUtil.digits7,
                        ArrayUtil.digits7W,
                        ArrayUtil.digits7H,
                        24);
                }
            } else {
                // An entry without a property gets only a fixed white label at the cell edge, with
                // no clip, no slide and no cost.
                g.setColor(0xffffff);
                g.drawString("攻击", drawX,
                    drawY + (cellHeight
                        - ArrayUtil.fontHeight) / 2,
                    20);
            }

        } else if (equipMode) {
            // --- Equipment mode ---
            int textX = drawX;
            // Equipment mode measures the name plus an optional badge against maxVisible, colours
            // the name by level and usability, and can add a price column at the right.
            int textWidth = 2;
            int maxVisible = cellWidth;

            if (selected) {
                MenuScreen.drawSlotFrame(g, drawX, drawY,
                    cellWidth, cellHeight);
                textX = drawX + slideOffset;
            }

            // As in slot mode, the price column shown while activeMode is set takes five digit
            // widths from the text area.
            if (ModeState.activeMode != null) {
                maxVisible = cellWidth - 5 * ArrayUtil.digits9W;
            }

            if (item.equipment != null) {
                short equipIdx =
                    Effect.findIndex(
                        item.equipment.itemId);

                if (equipIdx >= 0) {
                    textWidth = 2 + (2
                        + ArrayUtil.font.stringWidth(
                            Effect.equipNames[equipIdx]));

                    // When the scene's shop is in state 3, the badge is neither counted nor drawn,
                    // and the name is drawn in plain black. The same three-part test repeats
                    // below, so each part stays consistent.
                    if (GameMain.instance.scene == null
                            || GameMain.instance.scene
                                .shop == null
                            || GameMain.instance.scene
                                .shop.state != 3) {
                        if (item.equipment.attachments
                                != null) {
                            if (countBadgeImage == null) {
                                countBadgeImage =
                                    ImageLoader.loadImage(
                                        "/sys/240menust44.png",
                                        0);
                            }
                            textWidth += 2
                                + countBadgeImage.getWidth();
                        }
                    }

                    if (textWidth > maxVisible) {
                        g.setClip(drawX, drawY,
                            maxVisible, cellHeight);
                    } else {
                        textX = drawX;
                    }

                    // Determine text color
                    boolean usable;
                    int nameX = textX + 2;

                    // The colour set here is the level colour (level - 1) outside shop state 3,
                    // and black otherwise. The branches below then set their own colour again
                    // before drawing.
                    if (GameMain.instance.scene == null
                            || GameMain.instance.scene
                                .shop == null
                            || GameMain.instance.scene
                                .shop.state != 3) {
                        g.setColor(
                            Effect.levelColors[
                                item.equipment.level - 1]);
                    } else {
                        g.setColor(0);
                    }

                    // Phase 3: plain black text
                    if (GameMain.instance.scene != null
                            && GameMain.instance.scene
                                .shop != null
                            && GameMain.instance.scene
                                .shop.state == 3) {
                        g.setColor(0);
                        g.drawString(
                            Effect.equipNames[equipIdx],
                            nameX,
                            drawY + (cellHeight
                                - ArrayUtil.fontHeight) / 2,
                            20);
                    } else {
                        // Usability is checked only in MenuScreen states 4 and 10, against the
                        // selected party member. In every other state, or when there is no such
                        // member, the item counts as usable.
                        usable = true;
                        if (MenuScreen.state == 4) {
                            if (MenuScreen.menuHeroes != null
                                    && MenuScreen.menuHeroes[
                                        MenuScreen.selectedMember]
                                        != null) {
                                if (!item.equipment.canUse(
                                        MenuScreen.menuHeroes[
                                            MenuScreen.selectedMember])) {
                                    usable = false;
                                }
                            }
                        } else if (MenuScreen.state == 10) {
                            if (MenuScreen.menuHeroes != null
                                    && MenuScreen.menuHeroes[
                                        MenuScreen.selectedMember]
                                        != null) {
                                if (!item.equipment.canUse(
                                        MenuScreen.menuHeroes[
                                            MenuScreen.selectedMember])) {
                                    usable = false;
                                }
                            }
                        }

                        // Unusable equipment is drawn as plain gray text. Usable equipment gets
                        // outlined text in its level colour, with 0 as the second colour.
                        if (!usable) {
                            // Gray out unusable equipment
                            g.setColor(0x888888);
                            g.drawString(
                                Effect.equipNames[
                                    equipIdx],
                                nameX,
                                drawY + (cellHeight
                                    - ArrayUtil.fontHeight)
                                        / 2,
                                20);
                        } else {
                            ArrayUtil.drawOutlined(g,
                                Effect.equipNames[
                                    equipIdx],
                                nameX,
                                drawY + (cellHeight
                                    - ArrayUtil.fontHeight)
                                        / 2,
                                Effect.levelColors[
                                    item.equipment.level - 1],
                                0, 20);
                        }
                    }

                    // Draw attachment count badge
                    if (GameMain.instance.scene == null
                            || GameMain.instance.scene
                                .shop == null
                            || GameMain.instance.scene
                                .shop.state != 3) {
                        // The badge starts 2 pixels after the measured name, and the attachment
                        // count is centred on it using the width of one digit.
                        int badgeX = nameX
                            + ArrayUtil.font.stringWidth(
                                Effect.equipNames[equipIdx])
                            + 2;
                        if (item.equipment.attachments
                                != null) {
                            if (ArrayUtil.digits9
                                    == null) {
                                ArrayUtil.loadTable(9);
                            }
                            g.drawImage(
                                countBadgeImage,
                                badgeX,
                                drawY + (cellHeight
                                    - countBadgeImage
                                        .getHeight()) / 2,
                                20);
                            // The number drawn is the attachment array's length, so an empty,
                            // non-null array still shows a badge with 0.
                            int countVal =
                                item.equipment
                                    .attachments.length;
                            ArrayUtil.drawNumber(g,
                                countVal,
                                badgeX + (countBadgeImage
                                    .getWidth()
                                    - ArrayUtil.digits9W)
                                    / 2,
                                drawY + (cellHeight
                                    - ArrayUtil.digits9H)
                                    / 2,
                                ArrayUtil.digits9,
                                ArrayUtil.digits9W,
                                ArrayUtil.digits9H,
                                20);
                        }
                    }

                    // The clip is reset before the price is drawn at drawX + cellWidth, so a
                    // clipped name does not cut off the number. From here on, scene and shop must
                    // both exist whenever activeMode is set.
                    if (ModeState.activeMode != null) {
                        g.setClip(0, 0,
                            GameMain.instance.screenWidth,
                            GameMain.instance.screenHeight);

                        // Draw power rating number
                        int powerStat = 0;
                        // Shop state 4 shows the resale price and state 3 shows the buy price,
                        // each only when activeMode has a state. Every other case draws 0.
                        if (GameMain.instance.scene
                                .shop.state == 4
                                && ModeState.activeMode
                                    .getState() != null) {
                            powerStat =
                                item.equipment
                                    .getResalePrice();
                        } else if (
                                GameMain.instance
                                        .scene.shop.state == 3
                                && ModeState.activeMode
                                    .getState() != null) {
                            powerStat =
                                item.equipment
                                    .getBuyPrice();
                        }
                        ArrayUtil.drawNumber(g,
                            powerStat,
                            drawX + cellWidth,
                            drawY + (cellHeight
                                - ArrayUtil.digits9H) / 2,
                            ArrayUtil.digits9,
                            ArrayUtil.digits9W,
                            ArrayUtil.digits9H,
                            24);
                    }
                }
            } else {
                // No equipment — show "当前装备"
                if ((textWidth =
                        2 + (2
                            + ArrayUtil.font.stringWidth(
                                "当前装备"))) > maxVisible) {
                    // With no equipment, a fixed black label is measured and clipped like a name,
                    // but no badge or price is drawn.
                    g.setClip(drawX, drawY,
                        maxVisible, cellHeight);
                } else {
                    textX = drawX;
                }

                g.setColor(0);
                g.drawString("当前装备", textX + 2,
                    drawY + (cellHeight
                        - ArrayUtil.fontHeight) / 2,
                    20);
            }

            // Restore clip
            if (textWidth > maxVisible) {
                // Resets the clip that was set either by the name branch or by the label branch
                // above.
                g.setClip(0, 0,
                    GameMain.instance.screenWidth,
                    GameMain.instance.screenHeight);
            }

            if (DebugFlags.enabled) {
                g.setColor(0x0000ff);
                g.drawRect(drawX, drawY,
                    maxVisible, cellHeight);
            }

            if (selected) {
                updateScrollOffset(textWidth,
                    maxVisible);
            }

        } else if (skillMode) {
            // --- Skill mode ---
            int textX = drawX;
            // Skill mode counts 2 pixels of lead-in, then the icon width plus 2 if there is an
            // icon, then the text width.
            int textW = 2;

            if (selected) {
                MenuScreen.drawSlotFrame(g, drawX, drawY,
                    cellWidth, cellHeight);
                textX = drawX + slideOffset;
            }

            if (item.skill != null) {
                short skillIdx =
                    Inventory.indexOf(
                        item.skill.itemId);

                if (skillIdx >= 0) {
                    Image icon = null;
                    byte iconW = 0;
                    byte iconH = 0;
                    byte iconFrame = 0;

                    // Same icon lookup as slot mode: slot 0 is the icon id, and slot 1 minus 1 is
                    // the frame.
                    if (Inventory.icons != null) {
                        byte iconId =
                            Inventory.icons[skillIdx][0];
                        icon =
                            Effect.getIconImage(iconId);
                        iconW =
                            Effect.getIconSize(iconId)[0];
                        iconH =
                            Effect.getIconSize(iconId)[1];
                        iconFrame = (byte)
                            (Inventory.icons[skillIdx][1]
                                - 1);
                    }

                    if (icon != null) {
                        textW += iconW + 2;
                    }

                    String skillText =
                        Inventory.itemNames[skillIdx];
                    // With displayMode 1 the text becomes the name followed by count minus level.
                    // Otherwise only the name is shown, and it is compared against a narrower
                    // width.
                    if (displayMode == 1) {
                        skillText =
                            new StringBuffer()
                                .append(Inventory.itemNames[skillIdx])
                                .append(" x ")
                                .append(item.skill.count
                                    - item.skill.level)
                                .toString();
                    }

                    textW += ArrayUtil.font.stringWidth(
                        skillText);

                    // maxVisible is worked out only after the text is measured. It is narrowed by
                    // five digit widths while activeMode is set.
                    int maxVisible = cellWidth;
                    if (ModeState.activeMode != null) {
                        maxVisible = cellWidth
                            - 5 * ArrayUtil.digits9W;
                    }

                    // The clip covers only the icon and name. The price below resets it first so
                    // it can draw past maxVisible.
                    if (textW > maxVisible) {
                        g.setClip(drawX, drawY,
                            maxVisible, cellHeight);
                    } else {
                        textX = drawX;
                    }

                    int nameX = textX;
                    if (icon != null) {
                        int iconDrawX = textX + 2;
                        ArrayUtil.drawImageFrame(g,
                            icon, iconW, iconH,
                            iconFrame, iconDrawX,
                            drawY + (cellHeight
                                - iconH) / 2,
                            20);
                        nameX =
                            iconDrawX + iconW + 2;
                    }

                    g.setColor(0);
                    if (whiteText) {
                        g.setColor(0xffffff);
                    }
                    g.drawString(skillText, nameX,
                        drawY + (cellHeight
                            - ArrayUtil.fontHeight) / 2,
                        20);

                    // The price is shown only in displayMode 0 with an active mode, drawn at the
                    // right edge from Inventory.getPrice.
                    if (displayMode == 0
                            && ModeState.activeMode != null) {
                        g.setClip(0, 0,
                            GameMain.instance.screenWidth,
                            GameMain.instance.screenHeight);
                        int itemPrice =
                            Inventory.getPrice(
                                item.skill.itemId);
                        ArrayUtil.drawNumber(g,
                            itemPrice,
                            drawX + cellWidth,
                            drawY + (cellHeight
                                - ArrayUtil.digits9H) / 2,
                            ArrayUtil.digits9,
                            ArrayUtil.digits9W,
                            ArrayUtil.digits9H,
                            24);
                    }

                    // This second reset is needed because the price reset above happens only in
                    // displayMode 0 with an active mode.
                    if (textW > maxVisible) {
                        g.setClip(0, 0,
                            GameMain.instance.screenWidth,
                            GameMain.instance.screenHeight);
                    }

                    if (DebugFlags.enabled) {
                        g.setColor(0x0000ff);
                        g.drawRect(drawX, drawY,
                            maxVisible, cellHeight);
                    }

                    if (selected) {
                        updateScrollOffset(textW,
                            maxVisible);
                    }
                }
            }

        } else if (centeredMode) {
            // --- Centered icon-and-text mode ---
            if (selected) {
                // Centered mode has no clip and no sliding. Text wider than the cell spreads
                // beyond it on both sides.
                MenuScreen.drawSlotFrame(g, drawX, drawY,
                    cellWidth, cellHeight);
            }

            String displayText = item.name;
            // Mode 1 appends the entry's silver field, not the count passed to addItem.
            if (displayMode == 1) {
                displayText =
                    new StringBuffer()
                        .append(item.name)
                        .append(" x ")
                        .append(item.silver)
                        .toString();
            }

            int totalW = item.iconWidth + 2
                + ArrayUtil.font.stringWidth(
                    displayText);

            // Example: a 60-pixel cell, a 16-pixel icon and 30 pixels of text give totalW 48, so
            // content starts 6 pixels in. The icon width is counted even when there is no icon
            // image.
            int textX = drawX
                + (cellWidth - totalW) / 2;

            if (item.icon != null) {
                ArrayUtil.drawImageFrame(g,
                    item.icon,
                    item.iconWidth,
                    item.iconHeight,
                    item.iconFrame, textX,
                    drawY + (cellHeight
                        - item.iconHeight) / 2,
                    20);
            }

            int nameX = textX + item.iconWidth + 2;

            g.setColor(item.nameColor);
            // The five listed names are drawn outlined with colours 0xff0000 and 0xffffff. Every
            // other name is plain text in its nameColor. An entry with a null name would throw
            // here.
            if (!item.name.equals("购买银两")
                    && !item.name.equals("超值服务")
                    && !item.name.equals("随身商店")
                    && !item.name.equals("礼包奖励")
                    && !item.name.equals("藏经阁")) {
                g.drawString(displayText, nameX,
                    drawY + (cellHeight
                        - ArrayUtil.fontHeight) / 2,
                    20);
            } else {
                ArrayUtil.drawOutlined(g,
                    displayText, nameX,
                    drawY + (cellHeight
                        - ArrayUtil.fontHeight) / 2,
                    0xff0000, 0xffffff, 20);
            }

        } else {
            // --- Default mode ---
            int textX = drawX;
            // Default mode compares against the full cellWidth and keeps no room for a price
            // column.
            int textWidth = 2;

            if (selected) {
                MenuScreen.drawSlotFrame(g, drawX, drawY,
                    cellWidth, cellHeight);
                textX = drawX + slideOffset;
            }

            // Only entries with an icon add the icon width plus 2 to the 2-pixel lead-in.
            if (item.icon != null) {
                textWidth = 2
                    + (item.iconWidth + 2);
            }

            String itemText = item.name;
            // As in centered mode, display mode 1 appends the silver field.
            if (displayMode == 1) {
                itemText =
                    new StringBuffer()
                        .append(item.name)
                        .append(" x ")
                        .append(item.silver)
                        .toString();
            }

            textWidth += ArrayUtil.font.stringWidth(
                itemText);

            // Clip and keep the slid offset only when the text is wider than the cell. Otherwise
            // draw it from the cell edge.
            if (textWidth > cellWidth) {
                g.setClip(drawX, drawY,
                    cellWidth, cellHeight);
            } else {
                textX = drawX;
            }

            int nameX = textX;
            if (item.icon != null) {
                int iconDrawX = textX + 2;
                ArrayUtil.drawImageFrame(g,
                    item.icon,
                    item.iconWidth, item.iconHeight,
                    item.iconFrame, iconDrawX,
                    drawY + (cellHeight
                        - item.iconHeight) / 2,
                    20);
                nameX =
                    iconDrawX + item.iconWidth + 2;
            }

            g.setColor(item.nameColor);
            g.drawString(itemText, nameX,
                drawY + (cellHeight
                    - ArrayUtil.fontHeight) / 2,
                20);

            // Resets the clip to the whole screen, matching the clip set above.
            if (textWidth > cellWidth) {
                g.setClip(0, 0,
                    GameMain.instance.screenWidth,
                    GameMain.instance.screenHeight);
            }

            if (DebugFlags.enabled) {
                g.setColor(0x0000ff);
                g.drawRect(drawX, drawY,
                    cellWidth, cellHeight);
            }

            if (selected) {
                updateScrollOffset(textWidth,
                    cellWidth);
            }
        }
    }

    // =====================================================
    // Sliding text scroll
    // =====================================================

    /**
     * Updates the horizontal scroll offset for
     * long text that doesn't fit the cell.
     */
    private void updateScrollOffset(
            int textWidth, int maxWidth) {
        // Trace with text 70 wide and a 60-pixel limit. The first 8 calls only count the pause.
        // Each later call moves the text 1 pixel left, until at offset -10 the end is in view and
        // the pause restarts. After 8 more calls the offset snaps back to 0 and the cycle repeats.
        // Text that fits only counts up to the pause limit and stays put.
        slideDelayMax = 8;

        // Sliding continues while the text's right end is still past the visible width.
        if (slideOffset + textWidth > maxWidth) {
            if (slideDelay < slideDelayMax) {
                slideDelay++;
                return;
            }
            slideOffset--;
            if (slideOffset + textWidth
                    <= maxWidth) {
                slideDelay = 0;
            }
        } else {
            if (slideDelay < slideDelayMax) {
                slideDelay++;
                return;
            }
            // After the pause at the fully slid position, jump back to the start. With offset 0,
            // nothing changes.
            if (slideOffset < 0) {
                slideOffset = 0;
                slideDelay = 0;
            }
        }
    }

    // =====================================================
    // Level-up effects
    // =====================================================

    /**
     * Plays the level-up effect under the
     * selected item.
     */
    private void drawLevelUpEffects(Graphics g,
            int effectX, int effectY) {
        // Lazy-init effect array
        if (enhanceEffects == null) {
            // Five players are built on first use, each loading the same animation pair. They are
            // kept for later paints, so their frames carry over from one selected paint to the
            // next.
            enhanceEffects =
                new AnimationPlayer[5];
            for (byte i = 0;
                    i < enhanceEffects.length; i++) {
                enhanceEffects[i] =
                    new AnimationPlayer();
                enhanceEffects[i].loadPair(
                    "/sys/levelup01.av",
                    "/sys/pics", 0);
            }
        }

        // Draw each effect with stagger
        for (byte i = 0;
                enhanceEffects != null
                && i < enhanceEffects.length; i++) {
            boolean showEffect = true;

            // Player i stays hidden while it is at frame 0 and the player before it is fewer than
            // 3 frames ahead. Hidden players do not advance, so each one starts 3 frames after the
            // previous one.
            if (i - 1 >= 0
                    && enhanceEffects[i].getFrame() == 0
                    && enhanceEffects[i - 1].getFrame()
                        - enhanceEffects[i].getFrame()
                        < 3) {
                showEffect = false;
            }

            if (showEffect) {
                // The players are placed 40 pixels apart to the right of the cell's left edge.
                enhanceEffects[i].drawAt(g,
                    effectX + i * 40, effectY);

                // A player that reaches its last frame is marked as not playing.
                if (enhanceEffects[i].getFrame()
                        == enhanceEffects[i]
                            .getFrameCountOf(
                                enhanceEffects[i]
                                    .getSequence()) - 1) {
                    enhanceEffects[i].playing = false;
                }

                // Frames advance only on every third game tick, which slows the animation to a
                // third of the paint rate.
                if (GameMain.instance.tick % 3
                        == 0) {
                    enhanceEffects[i].nextFrame(false);
                }

                // Spawn bonus frame after last effect
                if (i == enhanceEffects.length - 1
                        && enhanceEffects[i].getFrame()
                            == enhanceEffects[i]
                                .getFrameCountOf(
                                    enhanceEffects[i]
                                        .getSequence()) - 1
                        && bonusFrameEffect == null) {
                    // The null check creates the bonus player only once while it exists, even
                    // though the last player stays on its final frame across paints.
                    bonusFrameEffect =
                        new AnimationPlayer();
                    bonusFrameEffect.loadPair(
                        "/sys/levelup01.av",
                        "/sys/pics", 0);
                }
            }
        }

        // Bonus frame effect
        if (bonusFrameEffect != null
                && GameMain.instance.scene.turn
                    .inputLocked) {
            // The bonus player is drawn 17 pixels right and 10 pixels up from the effect origin,
            // and advances every third tick while the turn's input is locked.
            bonusFrameEffect.setPosition(
                effectX + 17, effectY - 10);
            bonusFrameEffect.draw(g);

            if (GameMain.instance.tick % 3
                    == 0) {
                bonusFrameEffect.nextFrame(true);
            }
            return;
        }

        // Without locked input the bonus player is dropped. It is created again on a later paint
        // if the last player is still on its final frame.
        bonusFrameEffect = null;
    }

}
