/*
 * Shows a text box at the bottom of the screen that plays a list of script entries one at a time,
 * or a list of options to choose from. showEntry parses the entry at entryIndex into a speaker, a
 * portrait, an emotion icon and a laid-out Panel, and resets the reveal. draw advances a
 * typewriter reveal every second tick and renders either the text page or the option list.
 * handleKey pages through text, moves to the next entry or option, and ends the dialog through the
 * scene's closeDialog; close then resets the indexes, clears the emotion icon and resumes event
 * script execution.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogBox
{
    boolean visible;

    String[] entries;  /* dialog script entries (0,1,2,3 etc.) */
    
    /**
     * Index into entries of the entry on screen; handleKey only moves it forward, and close resets
     * it to 0.
     */
    byte entryIndex;

    private String speakerName;

    String[] options;

    /**
     * Selected option; handleKey wraps it around at both ends, and FIRE hands that option's text
     * to the script.
     */
    private byte optionIndex;

    /**
     * MODE_TEXT pages through entries and MODE_MENU lists options; showEntry and close both switch
     * back to MODE_TEXT.
     */
    byte mode;
    private static byte MODE_TEXT = 0;
    static byte MODE_MENU = 1;

    /**
     * panelWidth is the screen width; boxHeight covers visibleLines rows plus padding above and
     * below.
     */
    private short panelWidth;
    private short boxHeight;

    /**
     * textWidth leaves margin on each side; contentHeight is the rows alone, without padding.
     */
    private short textWidth;
    private short contentHeight;

    private short margin = 20;
    private short padding = 8;

    private Panel layout;

    private byte lineCount;
    /**
     * visibleLines rows fit on one page; firstLine is the layout line shown at the top of that
     * page.
     */
    private byte visibleLines;
    private byte firstLine;
    /**
     * Recomputed on every text-mode draw from firstLine and lineCount, and used to decide whether
     * the up and down arrows are drawn.
     */
    private boolean canScrollUp;
    private boolean canScrollDown;
    /**
     * Shared by all instances; it is loaded only while null, and close sets it back to null.
     */
    static Image arrowImage;

    private AnimationPlayer cursor;

    private Image faceImage;

    /**
     * currentLine is the line being revealed; page lines before it are drawn whole and lines after
     * it are not drawn yet.
     */
    private byte currentLine;
    /**
     * Revealed width of currentLine, compared with layout.getLineWidth and used as the clip width,
     * so it is measured in the same units as setClip.
     */
    private short charsShown;

    /**
     * Height of one row; the constructor resets it to font height plus 3, with 18 as the minimum.
     */
    private byte lineHeight = 18;

    short speakerId;

    private Image menuBackground;

    /**
     * While set, draw puts the box at the top of the screen instead of the bottom.
     */
    boolean skipping;

    private byte defaultLines = 2;

    /**
     * First option shown in the menu window; draw slides it so optionIndex stays visible.
     */
    private byte firstOption = 0;

    /**
     * True while draw's reveal step runs; it is cleared once the entry's last line is fully shown.
     */
    private boolean typing;

    public DialogBox() {
        byte visibleLines = defaultLines; /* default: 2 lines */

        // Rows are font height plus 3, raised to 18 for small fonts.
        lineHeight = (byte) (ArrayUtil.fontHeight + 3);

        if (lineHeight < 18) {
            lineHeight = 18;
        }

        this.visibleLines = visibleLines;

        // With 2 lines of 18 and padding 8, the box is 2*18 + 16 = 52 pixels tall.
        boxHeight = (short) (visibleLines * lineHeight + (padding << 1));

        panelWidth = GameMain.instance.screenWidth;

        // On a 240-wide screen the text area is 240 - 40 = 200 wide.
        textWidth = (short) (panelWidth - (margin << 1));
        contentHeight = (short) (visibleLines * lineHeight);

        // arrowImage is static, so only a box created after close has cleared it loads the image
        // again.
        if (arrowImage == null) {
            arrowImage = ImageLoader.loadImage("/sys/arrow11.png", 0);
        }

        if (cursor == null) {
            cursor = new AnimationPlayer();
            cursor.loadPair("/sys/anjian01.av", "/sys/pics", 0);
        }

        if (menuBackground == null) {
            menuBackground = ImageLoader.loadImage("/sys/240menufr03.png", 0);
        }
    }

    /**
     * Hides and resets the box, removes the emotion icon from the scene, drops the shared arrow
     * image, then advances the scene script by 3 and lets event execution resume.
     */
    public final void close() {
        visible = false;

        entryIndex = 0;
        optionIndex = 0;
        mode = MODE_TEXT;

        if (GameMain.instance.scene.emotionIcon != null) {
            // Clear emotion icon
            GameMain.instance.scene.emotionIcon.visible = false;
            // Nulling the field lets the next showEntry build a fresh icon.
            GameMain.instance.scene.emotionIcon = null;
        }

        // clear dialog resources
        arrowImage = null;

        GameMain.instance.scene.script.advance(3);

        EventScript.executing = true; /* resume event execution */

        // The memory check runs only in debug builds.
        if (DebugFlags.debug) {
            ImageLoader.checkMemory(0);
        }
    }

    /**
     * A press on an unfinished page reveals the rest of that page at once; a press on a fully
     * shown page moves firstLine on by one page when lines remain below it.
     */
    private void nextPage() {
        if ((currentLine < firstLine + visibleLines - 1 && currentLine < lineCount - 1)
                || charsShown < layout.getLineWidth((int) currentLine)) {
            // Get last line
            currentLine = (byte) (firstLine + visibleLines - 1);

            // On a final page shorter than visibleLines, stop at the entry's last line.
            if (currentLine > lineCount - 1) {
                currentLine = (byte) (lineCount - 1);
            }

            // Get all characters
            charsShown = layout.getLineWidth((int) currentLine);

        } else {
            // With 5 lines and 2 per page, firstLine goes 0, then 2, then 4, and stays at 4
            // because 4+1 is not below 4.
            if (firstLine + visibleLines - 1 < lineCount - 1) {
                // currentLine stays on the old page; while typing is still set, draw's reveal step
                // then moves it onto the new page's lines one at a time.
                firstLine += visibleLines;
            }

            if (firstLine > lineCount - 1) {
                firstLine = (byte) (lineCount - 1);
            }
        }
    }

    public final void showEntry() {
        if (DebugFlags.debug) {
            ImageLoader.checkMemory(0);
        }

        String entryText = null;

        // A missing entry list or an out-of-range index leaves entryText null, so the previous
        // layout and line count remain.
        if (entryIndex >= 0 && entries != null && entryIndex < entries.length)
            entryText = entries[entryIndex];

        speakerName = null;
        faceImage = null;

        // Load image and set name
        int dotIndex;
        // Entries are a speaker id, a dot, then the text, so "1.Hello" gives speakerId 1 and the
        // line "Hello"; text without a dot is shown as is, with no name, portrait or icon.
        if (entryText != null && (dotIndex = entryText.indexOf(".")) != -1) {
            // Get speaker
            speakerId = ArrayUtil.parseShort(entryText.substring(0, dotIndex));

            String line = entryText.substring(dotIndex + 1);

            // Get index
            short index = Actions.resourceIndex(speakerId);

            String faceFilename = null;

            // Bare face file names get the /face/ directory; names that contain a slash are used
            // as given.
            if (index >= 0 && (faceFilename = Actions.faceFiles[index]) != null) {
                if (faceFilename.indexOf("/") < 0)
                    faceFilename = "/face/" + faceFilename;
            }

            if (faceFilename != null && !faceFilename.equals("")) {
                // Set image
                faceImage = ImageLoader.loadImage(faceFilename, 0);
            }

            // Speaker 1 takes the name of party member 0; other ids use heroNames at their
            // resource index.
            if (speakerId == 1) {
                speakerName = Actions.party[0].name;
            } else { 
                if (index >= 0) {
                    speakerName = Actions.heroNames[index];
                }
            }

            // Puts the name inside the color tag <0xffff00> and </>, followed by a full-width
            // colon, ahead of the spoken line.
            entryText = "<0x" + Integer.toHexString(0xFFFF00) + ">" +
                    speakerName + "：</>" + line;


            // Emotion
            BattleUnit unit = GameMain.instance.scene.findUnit(speakerId);

            // The icon is created only while the scene has none, and stays hidden until a speaking
            // unit is found.
            if (Actions.emotions != null && GameMain.instance.scene.emotionIcon == null) {
                GameMain.instance.scene.emotionIcon = new AnimationPlayer();
                GameMain.instance.scene.emotionIcon.loadPair("/emotion/em.av",
                        "/emotion/pics", 0);
                GameMain.instance.scene.emotionIcon.visible = false; /* hide it until activate */
            }

            if (unit != null && GameMain.instance.scene.emotionIcon != null) {
                // Set coords
                short emoteX = (short) (unit.x + 6);
                short emoteY = (short) (unit.y - unit.height + 3);

                GameMain.instance.scene.emotionIcon.setPosition(emoteX, emoteY);
                GameMain.instance.scene.emotionIcon.visible = true;
            }

        }

        // Set contents
        if (entryText != null) {
            // Each entry gets a fresh Panel, placed margin in and 8 down and sized to the text
            // area.
            layout = new Panel();

            layout.setPosition(margin, 8);
            layout.setSize(textWidth, contentHeight);

            layout.setText(entryText, "\r\n", 0xFFFFFF);

            // Set line count
            lineCount = (byte) layout.getLineCount();
        }

        // Each entry starts in text mode at the top of its first page, with nothing revealed and
        // typing on.
        mode = MODE_TEXT;

        firstLine = 0;
        currentLine = firstLine;
        charsShown = 0;

        typing = true;
    }

    public final void draw(Graphics g) {
        // Nothing is drawn while the scene menu is open in ExpTable state 1; handleKey skips input
        // in the same case.
        if (GameMain.instance.scene.menu != null) {
            if (ExpTable.state == 1) {
                // Dont render dialog
                return;
            }
        }

        if (!visible)
            return;

        // Character typing

        if (GameMain.instance.tick % 2 == 0) {
            // Update
            if (typing) {
                // Every second tick the current line grows by textRevealStep; once it is full, the
                // next line on the page starts from 0, but never past the page's last row.
                if (charsShown < layout.getLineWidth((int) currentLine)) {
                    charsShown += ArrayUtil.textRevealStep; /* reveal more of the line */
                } else {
                    if (currentLine < firstLine + visibleLines - 1
                            && currentLine < lineCount - 1) {
                        // Get next line
                        currentLine++;

                        charsShown = 0;
                    }
                }

                // Typing ends only when the entry's last line is fully revealed, not at the end of
                // each page.
                if (currentLine >= lineCount - 1
                        && charsShown >= layout.getLineWidth((int) currentLine)) {
                    typing = false;
                }
            }
        }

        // The box sits flush with the bottom of the screen.
        int posY = GameMain.instance.screenHeight - boxHeight;

        // Skip
        if (skipping) {
            posY = 1;
        }

        MenuScreen.drawFrame(g, 0, posY, GameMain.instance.screenWidth, boxHeight, 3,
                menuBackground);

        if (mode == MODE_TEXT) {
            // Draw image
            if (faceImage != null) {
                // Portraits are anchored by their bottom edge at posY, so they stand above the
                // box: speaker 1 on the left, every other speaker on the right.
                if (speakerId == 1) {
                    // Draw portrait on left side
                    g.drawImage(faceImage, 1, posY,
                            Graphics.BOTTOM | Graphics.LEFT);

                    Actions.resourceIndex(speakerId);
                } else {
                    // Draw portrait on right side
                    g.drawImage(faceImage, GameMain.instance.screenWidth - 1, posY,
                            Graphics.BOTTOM | Graphics.RIGHT);
                }
            }

            // paintY adds up the heights of every page row, including rows not reached yet, so
            // each line keeps its place while earlier lines type.
            short paintY = 0;

            // Draw all lines
            for (byte i = firstLine; i < firstLine + this.visibleLines; i++) {
                if (layout != null && i < layout.getLineCount()) {
                    short h = 0;

                    // Draw lines before current line
                    if (i < currentLine) {
                        // Lines above currentLine are already revealed and are drawn whole.
                        layout.drawLine(g, i, margin, posY + padding + paintY, 0);

                    } else {
                        if (i == currentLine) {
                            // The current line is clipped to the charsShown width to give the
                            // typewriter effect, then the clip goes back to the full screen.
                            h = layout.getLineHeight(i);

                            // Clip text
                            g.setClip(margin, posY + padding + paintY,
                                    charsShown, h);

                            layout.drawLine(g, i, margin, posY + padding + paintY, 0);

                            // Reset clipping
                            g.setClip(0, 0, GameMain.instance.screenWidth, GameMain.instance.screenHeight);
                        }
                    }

                    paintY += layout.getLineHeight(i);
                }
            }

            // Both flags are set and cleared on every frame, so they follow the current firstLine.
            if (firstLine > 0) {
                canScrollUp = true;
            }

            // line of the last page
            if (firstLine + visibleLines - 1 < lineCount - 1) {
                canScrollDown = true;
            }

            if (firstLine == 0) {
                canScrollUp = false;
            }

            if (firstLine + visibleLines - 1 >= lineCount - 1) {
                canScrollDown = false;
            }

            // arrow up
            if (canScrollUp) {
                if (arrowImage != null) {
                    int arrowX = panelWidth / 2;
                    int arrowY = posY;

                    // The image draw is given half the image height, with index 0 for the up arrow
                    // on the box's top edge and index 1 for the down arrow on its bottom edge.
                    ArrayUtil.drawImageFrame(g, arrowImage,
                            arrowImage.getWidth(),
                            arrowImage.getHeight() / 2,
                            0, arrowX, arrowY,
                            Graphics.TOP | Graphics.HCENTER);
                }
            }

            // arrow down
            if (canScrollDown) {
                if (arrowImage != null) {
                    int arrowX = panelWidth / 2;
                    int arrowY = posY + boxHeight;

                    ArrayUtil.drawImageFrame(g, arrowImage,
                        arrowImage.getWidth(),
                        arrowImage.getHeight() / 2,
                        1, arrowX, arrowY,
                        Graphics.BOTTOM | Graphics.HCENTER);
                }
            }

            // Show the cursor once the page is fully typed
            if ((cursor != null) &&
                (layout) != null &&
                (charsShown >= layout.getLineWidth((int) currentLine)) &&
                (currentLine == firstLine + visibleLines - 1 ||
                  currentLine == lineCount - 1)) {
                // The prompt sits 9 pixels from the right edge and 5 above the bottom of the box,
                // and its looping animation steps every third tick.
                cursor.setPosition(GameMain.instance.screenWidth - 3 - 6,
                        posY + boxHeight - 5);
                cursor.draw(g);

                if (GameMain.instance.tick % 3 == 0) {
                    cursor.nextFrame(true);
                }
            }
        }

        // Menu mode
        else if (mode == MODE_MENU) {
            // Catch up
            if (optionIndex < firstOption &&
                    optionIndex >= 0) {
                // Slides the visible window to keep optionIndex on screen: with 2 rows, selecting
                // option 4 from firstOption 0 sets firstOption to 3.
                firstOption = optionIndex;
            } if (optionIndex > firstOption + visibleLines - 1) {
                firstOption = (byte) (optionIndex - visibleLines + 1);
            }

            if (options != null) {
                // Set clipping region
                g.setClip(margin,
                        posY + padding,
                        GameMain.instance.screenWidth - margin * 2,
                        GameMain.instance.screenHeight);

                // Draws at most visibleLines options starting at firstOption; each row's y comes
                // from that option's offset within the window.
                for (byte i = firstOption; i < options.length &&
                        i < firstOption + visibleLines; i++) {
                    if (options[i] != null) {
                        // Draw text
                        int optWidth = ArrayUtil.font
                            .stringWidth(options[i]);

                        // Draw highlighted item and text
                        if (i == optionIndex) {
                            // Center the text if it fits
                            if (optWidth < GameMain.instance.screenWidth -
                                    margin * 2) {
                                // The selected option is centered in yellow with an orange outline
                                // when it is narrower than the text area; a wider one scrolls
                                // within the area instead.
                                ArrayUtil.drawOutlined(g,
                                        options[i],
                                        GameMain.instance.screenWidth / 2 - optWidth / 2,
                                        posY + padding +
                                                (i - firstOption) * lineHeight,
                                        0xFFFF00, 0xEE7217,
                                        0
                                        );
                            }
                            else {
                                // Scroll text in menu
                                ArrayUtil.drawScrollingText(g,
                                        options[i],
                                        margin,
                                        posY + padding +
                                                (i - firstOption) * lineHeight,
                                        GameMain.instance.screenWidth - margin * 2,
                                        lineHeight + 2, 1, 1, 0xFFFF00, 0xEE7217
                                        );
                            }
                        } else {
                            // Draw text only
                            g.setColor(0xFFFFFF);
                            // Unselected options are centered in plain white, however wide they
                            // are.
                            g.drawString(options[i],
                                    GameMain.instance.screenWidth / 2 - optWidth / 2,
                                    posY + padding + (i - firstOption) * lineHeight,
                                    Graphics.TOP | Graphics.LEFT
                                    );
                        }
                    }
                }

                // Draw cursor
                cursor.setPosition(GameMain.instance.screenWidth - 3 - 6,
                        posY + boxHeight - 5);
                cursor.draw(g);

                if (GameMain.instance.tick % 3 == 0) {
                    cursor.nextFrame(true);
                }
            }

            // Draw menu scrollbar if necessary
            if (options.length > visibleLines) {
                // Thumb size and position are percentages: 5 options, 2 rows and firstOption 3
                // give 40 and 100. The length check keeps the position divisor above zero.
                ArrayUtil.drawScrollBar(g,
                        GameMain.instance.getWidth() - margin - 6,
                        posY + padding,
                        contentHeight, ItemGrid.scrollTrackColor,
                        ItemGrid.scrollThumbColor,
                        100 * visibleLines / options.length,
                        100 * firstOption / (options.length - visibleLines), 3
                        );

            }
        }

        // Restore clipping region
        g.setClip(0, 0, GameMain.instance.screenWidth, GameMain.instance.screenHeight);
    }

    // Handle input
    public final void handleKey(int keyCode) {
        // Same gates as draw, and input also waits while the battle turn's submenu is not ready.
        if (GameMain.instance.scene.menu != null) {
            if (ExpTable.state == 1) {
                return;
            }
        }

        if (GameMain.instance.scene.turn != null && GameMain.instance.scene.turn.subMenu != null) {
            if (!GameMain.instance.scene.turn.subMenu.isReady()) {
                // Dont allow input
                return;
            }
        }

        if (!visible) {
            return;
        }

        if (mode == MODE_TEXT) {
            // DOWN and UP page within the current entry and never change entries.
            if (keyCode == Canvas.DOWN) {
                nextPage();

                return;
            } else if (keyCode == Canvas.UP) {
                // Go back one page
                firstLine -= visibleLines;

                // firstLine is a byte, and going back from the first page clamps it to 0.
                if (firstLine < 0) {
                    firstLine = 0;
                }

                return;
            } else if (keyCode == Canvas.FIRE) {
                // Not on the last page yet, or the page is still typing
                if (!(!(firstLine + visibleLines - 1 < lineCount - 1
                        || charsShown < layout.getLineWidth((int) currentLine)))) {
                    // The double negation reads as "more lines below this page, or the current
                    // line still typing"; in either case FIRE acts like DOWN.
                    nextPage();

                    return;
                }

                // Last page reached

                if (entryIndex < entries.length - 1) {
                    // Finish the current page first
                    if (currentLine < firstLine + visibleLines - 1
                            && currentLine < lineCount - 1 ||
                            charsShown < layout.getLineWidth((int) currentLine)) {
                        // Reveals the rest of the last page and stops typing; the next FIRE moves
                        // on to the following entry.
                        currentLine = (byte) (firstLine + visibleLines - 1);

                        if (currentLine > lineCount - 1) {
                            currentLine = (byte) (lineCount - 1);
                        }

                        charsShown = layout.getLineWidth((int) currentLine);

                        typing = false; /* stop typing animation */

                        return;
                    } else {
                        // Get next entry
                        if (entryIndex < entries.length - 1) {
                            // Moves to the next entry, returns to the top and lays the entry out
                            // through showEntry.
                            entryIndex++;
                        } else {
                            return;
                        }

                        if (entryIndex > entries.length - 1) {
                            entryIndex = (byte) (entries.length - 1);
                        }

                        firstLine = 0;

                        showEntry();

                        // Return, so menu isn't closed
                        return;
                    }
                }
            } else {
                // Other keys are ignored in text mode; the dialog closes below only after FIRE on
                // the fully shown last page of the last entry.
                return;
            }
        }
        else if (mode == MODE_MENU) {
            if (keyCode == Canvas.DOWN) {
                // Selection wraps around: with 3 options, DOWN from 2 goes to 0 and UP from 0 goes
                // to 2.
                if (optionIndex < options.length - 1) {
                    optionIndex++;
                } else {
                    optionIndex = 0;
                }

                // Return, so menu isn't closed
                return;
            } else if (keyCode == Canvas.UP) {
                if (optionIndex > 0) {
                    optionIndex--;
                } else {
                    optionIndex = (byte) (options.length - 1);
                }

                // Return, so menu isn't closed
                return;
            } else if (keyCode == Canvas.FIRE) {
                if (GameMain.instance.scene.script != null) {
                    // The chosen option's text is handed to the script, then execution falls
                    // through to close the dialog.
                    GameMain.instance.scene.script.setVariable(options[optionIndex]);
                }
            } else {
                return;
            }
        } else {
            return;
        }

        // Close menu
        GameMain.instance.scene.closeDialog();
    }
}
