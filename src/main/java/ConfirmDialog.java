/*
 * Shows a modal text box over the game and acts on the player's answer. show stores the text and
 * type, paint builds the Panel on its first draw and frames it with either a continue prompt
 * (type 0) or yes/no buttons (type 1), and keyPressed scrolls or confirms. On a yes the action
 * code, set by other code before confirming, selects what runs: resuming the script,
 * opening the save screen, selling, applying shop changes, switching scene or returning to the
 * menu. close then clears the dialog's state and GameMain's references to it.
 */
import javax.microedition.lcdui.Graphics;

public final class ConfirmDialog {
    private boolean visible;
    private byte type;
    private String text;
    private Panel textBox;
    /**
     * Set by callers; close resets it to 0 while show leaves it as is.
     */
    byte action;

    // type 0 waits for confirm, type 1 asks yes or no
    public final void show(String text, int type) {
        // Discarding the old box makes the next paint lay out the new text.
        textBox = null;
        this.type = (byte) type;
        this.text = text;
        visible = true;
    }

    public final void paint(Graphics graphics) {
        if (!visible) {
            return;
        }
        if (type == 1 || type == 0) {
            // The frame starts 30 pixels in and ends 15 pixels short of the right edge.
            int width = GameMain.instance.screenWidth - 30 - 15;
            int textHeight;
            // The text area fits three lines plus 10; with a font height of 12 that is 46, and the
            // frame is 76 tall unless the bottom row needs more room.
            int height = (textHeight = 3 * ArrayUtil.fontHeight + 10) + 30;
            if (type == 0) {
                // For type 0 the bottom row is one text line: font height 12 gives 17, above 15,
                // so the frame grows to 46 + 15 + 17 = 78.
                if (ArrayUtil.fontHeight + 5 > 15) {
                    height = textHeight + 15 + ArrayUtil.fontHeight + 5;
                }
            } else if (type == 1) {
                if (ArrayUtil.yesNoImage == null) {
                    ArrayUtil.yesNoImage = ImageLoader.loadImage("/sys/yn.png", 0);
                }
                if (ArrayUtil.yesNoImage != null && ArrayUtil.yesNoImage.getHeight() + 5 > 15) {
                    height = textHeight + 15 + ArrayUtil.yesNoImage.getHeight() + 5;
                }
            }
            int top = (GameMain.instance.screenHeight - height) / 2;
            MenuScreen.drawFrame(graphics, 30, top, width, height, 2);
            int textTop = top + 15;
            // The text sits 15 pixels inside the frame and leaves room for the scroll bar.
            int textWidth = width - 30 - ArrayUtil.scrollBarWidth;
            if (textBox == null) {
                textBox = new Panel();
                textBox.setPosition(45, textTop);
                textBox.setSize(textWidth, textHeight);
                textBox.setText(text, "|", 16777215);
                // Short text shrinks the box height to its content height before layout.
                if (textBox.getContentHeight() < textBox.height) {
                    textBox.height = textBox.getContentHeight();
                }
                textBox.layout();
            }
            if (textBox != null) {
                textBox.paint(graphics, 2);
            }
            if (type == 0) {
                if (DebugFlags.touchScreen) {
                    // On touch screens the whole frame becomes the touch area.
                    ArrayUtil.touchRect = new int[]{30, top, width, height};
                }
                ArrayUtil.drawOutlined(graphics, "\u786e\u5b9a\u952e\u7ee7\u7eed", 45 + textWidth / 2, top + height - 5, 16769628, 15626775, 33);
                return;
            }
            if (type == 1) {
                ArrayUtil.drawButtons(graphics, (byte) 3, 32, top + height - 5, width + 30 - 2);
            }
        }
    }

    private void scrollDown() {
        if (textBox != null) {
            textBox.scroll(6);
        }
    }

    /**
     * Ignored while hidden. Key 1 scrolls up and key 6 down; the left soft key or 8 confirms, and back
     * closes.
     */
    public final void keyPressed(int key) {
        if (!this.visible) {
            return;
        }
        if (key == 1) {
            if (textBox != null) {
                textBox.scroll(1);
            }
            return;
        }
        if (key == 6) {
            scrollDown();
            return;
        }
        if (key != Keys.leftSoftKey && key != 8) {
            if (key == Keys.rightSoftKey) {
                // Back also performs action 1, so dismissing still resumes the script.
                if (this.action == 1) {
                    GameMain.instance.scene.script.advance(0);
                }
                close();
            }
        } else {
            if (type == 0) {
                // closes once the whole text has been scrolled through
                if (textBox != null && textBox.isAtEnd()) {
                    if (this.action == 1) {
                        GameMain.instance.scene.script.advance(0);
                    }
                    close();
                    return;
                }
                // Until the end is reached, each confirm scrolls down a line.
                scrollDown();
                return;
            }
            if (type == 1) {
                if (this.action == 1) {
                    GameMain.instance.scene.script.advance(0);
                } else if (this.action == 2) {
                    // The save screen is created on first use and reused afterwards.
                    if (GameMain.instance.scene.saveScreen == null) {
                        GameMain.instance.scene.saveScreen = new SaveScreen();
                    }
                    GameMain.instance.scene.saveScreen.open();
                } else if (this.action == 3) {
                    // sell the selected item or material
                    int money = 0;
                    if (MenuScreen.state == 7) {
                        if (GameMain.instance.scene.shop != null && GameMain.instance.scene.shop.itemList != null) {
                            Effect item = GameMain.instance.scene.shop.itemList.getSelectedEquipment();
                            byte bag = -1;
                            if (item != null) {
                                // The item's slot is one above its bag index; a null item keeps
                                // bag at -1 and sells nothing.
                                bag = (byte) (item.getSlot() - 1);
                            }
                            if (bag >= 0) {
                                Actions.addMoney(item.getPrice());
                                Actions.equipBag[bag] = Actions.removeItem(Actions.equipBag[bag], item);
                                GameMain.instance.scene.shop.refreshItems();
                                // An emptied list returns the HUD to state 6.
                                if (GameMain.instance.scene.shop.itemList == null || GameMain.instance.scene.shop.itemList.getItemCount() <= 0) {
                                    MenuScreen.state = 6;
                                }
                                MenuScreen.cachedList = null;
                            }
                        }
                    } else if (MenuScreen.state == 8) {
                        short materialId;
                        short index;
                        int count;
                        // Pays count times unit price, for example 3 pieces at 20 giving 60; an
                        // unknown material or a zero count pays nothing.
                        if ((index = Inventory.indexOf(materialId = GameMain.instance.scene.shop.materialList.getSelectedSkill().itemId)) >= 0
                                && (count = GameMain.instance.scene.shop.materialList.getSelectedSkill().count) > 0) {
                            Actions.addMoney(money = count * GameMain.instance.scene.shop.materialList.getSelectedSkill().getSellPrice());
                        }
                        // The first owned material with this id is removed whether or not anything
                        // was paid.
                        short id = materialId;
                        for (short k = 0; k < Actions.inventory.length; k++) {
                            if (Actions.inventory[k].itemId == id) {
                                Actions.inventory = Inventory.removeAt(Actions.inventory, k);
                                break;
                            }
                        }
                        GameMain.instance.scene.shop.refreshMaterials();
                        if (GameMain.instance.scene.shop.materialList == null || GameMain.instance.scene.shop.materialList.getItemCount() <= 0) {
                            MenuScreen.state = 6;
                        }
                        MenuScreen.cachedList = null;
                        // The message shows the amount paid, 0 when nothing was sold.
                        GameMain.instance.showMessage(new StringBuffer().append("\u83b7\u5f97\u94f6\u4e24").append(money).toString(), true);
                    }
                } else if (this.action == 4) {
                    // Marks the shop modified, then applies changes for HUD state 10 or equipment
                    // for state 4.
                    GameMain.instance.scene.shop.modified = true;
                    if (MenuScreen.state == 10) {
                        GameMain.instance.scene.shop.applyChanges();
                        GameMain.instance.scene.shop.rebuild();
                    } else if (MenuScreen.state == 4) {
                        GameMain.instance.scene.shop.applyEquipment();
                    }
                    // Each such change uses up one of the remaining count and stores it, while the
                    // count is above 0.
                    if (SaveData.remaining > 0) {
                        SaveData.remaining--;
                        SaveData.store();
                    }
                    MenuScreen.cachedDetail = null;
                } else if (this.action == 6) {
                    // sell the item in the current slot
                    int money = 0;
                    if (MenuScreen.state == 4) {
                        Effect item;
                        // With no bag item selected in the current slot, the hero's equipped piece
                        // at that slot index is sold and the hero's stats recomputed; otherwise
                        // the item is removed from the bag of the same index.
                        if ((item = GameMain.instance.scene.shop.slots[GameMain.instance.scene.shop.slotIndex].getSelectedEquipment()) == null) {
                            money = MenuScreen.menuHeroes[MenuScreen.selectedMember].wornEquipment[GameMain.instance.scene.shop.slotIndex].getPrice();
                            MenuScreen.menuHeroes[MenuScreen.selectedMember].wornEquipment[GameMain.instance.scene.shop.slotIndex] = null;
                            GameMain.instance.scene.shop.refreshSlots();
                            Actions.refreshUnits(new BattleUnit[]{MenuScreen.menuHeroes[MenuScreen.selectedMember]});
                        } else {
                            money = item.getPrice();
                            Actions.equipBag[GameMain.instance.scene.shop.slotIndex] = Actions.removeItem(Actions.equipBag[GameMain.instance.scene.shop.slotIndex], item);
                            GameMain.instance.scene.shop.refreshSlots();
                        }
                        Actions.addMoney(money);
                        MenuScreen.cachedList = null;
                        MenuScreen.cachedDetail = null;
                    }
                    // The message appears even outside HUD state 4, showing 0 then.
                    GameMain.instance.showMessage(new StringBuffer().append("\u83b7\u5f97\u94f6\u4e24").append(money).toString(), true);
                } else if (this.action == 16) {
                    GameMain.instance.scene.state = 13;
                } else if (this.action == 18) {
                    // back to the main menu
                    Actions.reset();
                    // When enabled, collects garbage and pauses 200 ms before the menu.
                    if (DebugFlags.gcOnExit) {
                        try {
                            System.gc();
                            Thread.sleep(200L);
                        } catch (InterruptedException e) {}
                    }
                    Main.instance.stopMusic();
                    Main.instance.showMenu();
                }
                close();
                return;
            }
        }
    }

    /**
     * Every confirm and back path ends here, so the next show starts with action 0 and a fresh
     * text box.
     */
    private void close() {
        GameMain.instance.dialogOpen = false;
        visible = false;
        textBox = null;
        action = 0;
        GameMain.instance.dialog = null;
    }
}
