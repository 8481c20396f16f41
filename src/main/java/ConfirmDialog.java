/*
 * Shows a modal text box over the game and acts on the player's answer. show stores the text and
 * type, paint builds the TextBox on its first draw and frames it with either a continue prompt
 * (type 0) or yes/no buttons (type 1), and keyPressed scrolls or confirms. On a yes the action
 * code, set by other code before confirming, selects what runs: resetting the controller state,
 * opening the save screen, selling, applying shop changes, switching scene or returning to the
 * menu. close then clears the dialog's state and GameCanvas's references to it.
 */
import javax.microedition.lcdui.Graphics;

public final class ConfirmDialog {
    private boolean visible;
    private byte type;
    private String text;
    private TextBox textBox;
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
            int width = GameCanvas.instance.screenWidth - 30 - 15;
            int textHeight;
            // The text area fits three lines plus 10; with a font height of 12 that is 46, and the
            // frame is 76 tall unless the bottom row needs more room.
            int height = (textHeight = 3 * Tools.fontHeight + 10) + 30;
            if (type == 0) {
                // For type 0 the bottom row is one text line: font height 12 gives 17, above 15,
                // so the frame grows to 46 + 15 + 17 = 78.
                if (Tools.fontHeight + 5 > 15) {
                    height = textHeight + 15 + Tools.fontHeight + 5;
                }
            } else if (type == 1) {
                if (Common.yesNoImage == null) {
                    Common.yesNoImage = ImageLoader.load("/sys/yn.png", 0);
                }
                if (Common.yesNoImage != null && Common.yesNoImage.getHeight() + 5 > 15) {
                    height = textHeight + 15 + Common.yesNoImage.getHeight() + 5;
                }
            }
            int top = (GameCanvas.instance.screenHeight - height) / 2;
            Hud.drawFrame(graphics, 30, top, width, height, 2);
            int textTop = top + 15;
            // The text sits 15 pixels inside the frame and leaves room for the scroll bar.
            int textWidth = width - 30 - Common.scrollBarWidth;
            if (textBox == null) {
                textBox = new TextBox();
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
                if (Settings.touchScreen) {
                    // On touch screens the whole frame becomes the touch area.
                    Common.touchRect = new int[]{30, top, width, height};
                }
                Tools.drawBorderedString(graphics, "\u786e\u5b9a\u952e\u7ee7\u7eed", 45 + textWidth / 2, top + height - 5, 16769628, 15626775, 33);
                return;
            }
            if (type == 1) {
                Common.drawButtons(graphics, (byte) 3, 32, top + height - 5, width + 30 - 2);
            }
        }
    }

    private void scrollDown() {
        if (textBox != null) {
            textBox.scroll(6);
        }
    }

    /**
     * Ignored while hidden. Key 1 scrolls by 1 and key 6 by 6; fire or key 8 confirms, and back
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
        if (key != Keys.fire && key != 8) {
            if (key == Keys.back) {
                // Back also performs action 1, so dismissing still resets the controller to state
                // 0.
                if (this.action == 1) {
                    GameCanvas.instance.world.controller.setState(0);
                }
                close();
            }
        } else {
            if (type == 0) {
                // closes once the whole text has been scrolled through
                if (textBox != null && textBox.isAtEnd()) {
                    if (this.action == 1) {
                        GameCanvas.instance.world.controller.setState(0);
                    }
                    close();
                    return;
                }
                // Until the end is reached, each confirm scrolls by 6.
                scrollDown();
                return;
            }
            if (type == 1) {
                if (this.action == 1) {
                    GameCanvas.instance.world.controller.setState(0);
                } else if (this.action == 2) {
                    // The save screen is created on first use and reused afterwards.
                    if (GameCanvas.instance.world.saveScreen == null) {
                        GameCanvas.instance.world.saveScreen = new SaveScreen();
                    }
                    GameCanvas.instance.world.saveScreen.open();
                } else if (this.action == 3) {
                    // sell the selected item or material
                    int money = 0;
                    if (Hud.state == 7) {
                        if (GameCanvas.instance.world.shop != null && GameCanvas.instance.world.shop.itemList != null) {
                            Item item = GameCanvas.instance.world.shop.itemList.getSelectedItem();
                            byte bag = -1;
                            if (item != null) {
                                // The item's slot is one above its bag index; a null item keeps
                                // bag at -1 and sells nothing.
                                bag = (byte) (item.getSlot() - 1);
                            }
                            if (bag >= 0) {
                                Player.addMoney(item.getPrice());
                                Player.bags[bag] = Player.removeItem(Player.bags[bag], item);
                                GameCanvas.instance.world.shop.refreshItems();
                                // An emptied list returns the HUD to state 6.
                                if (GameCanvas.instance.world.shop.itemList == null || GameCanvas.instance.world.shop.itemList.size() <= 0) {
                                    Hud.state = 6;
                                }
                                Hud.cachedList = null;
                            }
                        }
                    } else if (Hud.state == 8) {
                        short materialId;
                        short index;
                        int count;
                        // Pays count times unit price, for example 3 pieces at 20 giving 60; an
                        // unknown material or a zero count pays nothing.
                        if ((index = Material.indexOf(materialId = GameCanvas.instance.world.shop.materialList.getSelectedMaterial().id)) >= 0
                                && (count = GameCanvas.instance.world.shop.materialList.getSelectedMaterial().getCount()) > 0) {
                            Player.addMoney(money = count * Material.priceOf(materialId));
                        }
                        // The first owned material with this id is removed whether or not anything
                        // was paid.
                        short id = materialId;
                        for (short k = 0; k < Player.materials.length; k++) {
                            if (Player.materials[k].id == id) {
                                Player.materials = Material.remove(Player.materials, k);
                                break;
                            }
                        }
                        GameCanvas.instance.world.shop.refreshMaterials();
                        if (GameCanvas.instance.world.shop.materialList == null || GameCanvas.instance.world.shop.materialList.size() <= 0) {
                            Hud.state = 6;
                        }
                        Hud.cachedList = null;
                        // The message shows the amount paid, 0 when nothing was sold.
                        GameCanvas.instance.showMessage(new StringBuffer().append("\u83b7\u5f97\u94f6\u4e24").append(money).toString(), true);
                    }
                } else if (this.action == 4) {
                    // Marks the shop modified, then applies changes for HUD state 10 or equipment
                    // for state 4.
                    GameCanvas.instance.world.shop.modified = true;
                    if (Hud.state == 10) {
                        GameCanvas.instance.world.shop.applyChanges();
                        GameCanvas.instance.world.shop.rebuild();
                    } else if (Hud.state == 4) {
                        GameCanvas.instance.world.shop.applyEquipment();
                    }
                    // Each such change uses up one of the remaining count and stores it, while the
                    // count is above 0.
                    if (SaveData.remaining > 0) {
                        SaveData.remaining--;
                        SaveData.store();
                    }
                    Hud.cachedDetail = null;
                } else if (this.action == 6) {
                    // sell the item in the current slot
                    int money = 0;
                    if (Hud.state == 4) {
                        Item item;
                        // With no bag item selected in the current slot, the hero's equipped piece
                        // at that slot index is sold and the hero's stats recomputed; otherwise
                        // the item is removed from the bag of the same index.
                        if ((item = GameCanvas.instance.world.shop.slots[GameCanvas.instance.world.shop.slotIndex].getSelectedItem()) == null) {
                            money = Hud.party[Hud.selectedMember].equipment[GameCanvas.instance.world.shop.slotIndex].getPrice();
                            Hud.party[Hud.selectedMember].equipment[GameCanvas.instance.world.shop.slotIndex] = null;
                            GameCanvas.instance.world.shop.refreshSlots();
                            Player.updateStats(new Hero[]{Hud.party[Hud.selectedMember]});
                        } else {
                            money = item.getPrice();
                            Player.bags[GameCanvas.instance.world.shop.slotIndex] = Player.removeItem(Player.bags[GameCanvas.instance.world.shop.slotIndex], item);
                            GameCanvas.instance.world.shop.refreshSlots();
                        }
                        Player.addMoney(money);
                        Hud.cachedList = null;
                        Hud.cachedDetail = null;
                    }
                    // The message appears even outside HUD state 4, showing 0 then.
                    GameCanvas.instance.showMessage(new StringBuffer().append("\u83b7\u5f97\u94f6\u4e24").append(money).toString(), true);
                } else if (this.action == 16) {
                    GameCanvas.instance.scene.state = 13;
                } else if (this.action == 18) {
                    // back to the main menu
                    Player.reset();
                    // When enabled, collects garbage and pauses 200 ms before the menu.
                    if (Settings.gcOnExit) {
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
        GameCanvas.instance.dialogOpen = false;
        visible = false;
        textBox = null;
        action = 0;
        GameCanvas.instance.dialog = null;
    }
}
