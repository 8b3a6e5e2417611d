import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Input of GameScene's subStates 0, 1, 2 and 5. Walking: fire starts the event in front or opens
 * the box in front, the left soft key opens the in-game menu, the right one the service menu
 * (subState 7), key 7 shows the place names on the world map and '*' flies where the flight is
 * bought (arrows steer, fire lands). Dialogue: paging and choices.
 * Message: each key shows the next line, and after the last one the script goes on.
 */
public final class MenuInput {
	/** what the leader is dealing with: the role spoken to, or null */
	static Object current;

	static void keyPressed(final int code) {
		final GameScene scene = GameCanvas.instance.gameScene;
		final int key = KeyCodes.toAction(code);
		if (scene.subState == 1) {
			final Role leader = GameData.party[0];
			if (scene.eventRunning) {
				return;
			}
			if (leader.autoControl) {
				// Flying: an arrow turns the leader and sends him to that map edge, fire lands.
				if (key == Canvas.UP || key == Canvas.DOWN || key == Canvas.LEFT || key == Canvas.RIGHT) {
					leader.setDirection(key == Canvas.DOWN ? 0 : key == Canvas.UP ? 1 : key == Canvas.LEFT ? 2 : 3);
					leader.moveToEdge();
				} else if (key == Canvas.FIRE) {
					leader.land();
				}
				return;
			}
			if (key == Canvas.FIRE) {
				if (scene.touchingEvent && scene.pendingEvent != null) {
					scene.pendingEvent.owner = scene.touchingRole ? scene.touchedRole : null;
					current = scene.pendingEvent.owner;
					scene.startEvent(scene.pendingEvent);
				} else if (scene.touchingBox && scene.touchedBox != null) {
					openBox(scene, scene.touchedBox);
				}
			} else if (key == KeyCodes.CONFIRM) {
				scene.craftPanel = new GameMenu();
				scene.craftPanel.menuState = 1;
				scene.craftPanel.playerList = GameData.party;
				scene.craftPanel.init();
				scene.craftPanel.active = true;
				scene.prepareOverlay();
				scene.subState = 3;
			} else if (key == KeyCodes.CANCEL) {
				scene.menuItems = new String[] {"短信服务"};
				scene.subState = 7;
				TouchButtons.setButtonMode(0);
				TouchButtons.setButtonMode(2);
				TouchButtons.setButtonMode(1);
			} else if (key == Canvas.KEY_STAR) {
				leader.buyFly();
			} else if (code == Canvas.KEY_NUM7 && GameData.runMode == 1) {
				if (scene.nameLabels == null) {
					final String text = TextUtil.readText("/txt/scene.txt");
					scene.nameLabels = TextUtil.getStrings(text, "placeNames");
					scene.nameAnchors = TextUtil.parseShortRows(text, "placePos:", "end", ",");
				}
				scene.showNames = scene.nameLabels != null && !scene.showNames;
			}
		} else if (scene.subState == 2) {
			final ChatBubble d = scene.dialogMenu;
			if (d.mode == ChatBubble.CHOICE_MODE) {
				if (key == Canvas.UP) {
					d.choiceIndex = (byte) ((d.choiceIndex + d.choices.length - 1) % d.choices.length);
				} else if (key == Canvas.DOWN) {
					d.choiceIndex = (byte) ((d.choiceIndex + 1) % d.choices.length);
				} else if (key == Canvas.FIRE || key == KeyCodes.CONFIRM) {
					scene.chosenOption = d.choices[d.choiceIndex];
					endDialogue(scene, d);
				}
			} else if (key == Canvas.FIRE || key == KeyCodes.CONFIRM) {
				// Reveal or turn the page first, then the next message, then close.
				if (!d.isAtEnd()) {
					d.revealOrTurnPage();
				} else if (d.messageIndex < d.messages.length - 1) {
					d.advance();
				} else {
					endDialogue(scene, d);
				}
			} else if (key == Canvas.UP) {
				d.scrollUp();
			}
		} else if (scene.subState == 5) {
			scene.textIndex++;
			if (scene.textIndex >= scene.messageLines.length) {
				scene.messageLines = null;
				scene.textIndex = 0;
				scene.subState = 1;
				if (scene.eventRunning) {
					scene.advanceEventStep(0);
				}
			}
		}
	}

	/**
	 * The touch buttons act as the soft keys; a tap anywhere else acts as fire.
	 */
	static void pointerPressed(final int x, final int y) {
		final ClickArea button = TouchButtons.findButtonAt(x, y);
		if (button != null && button.type == 1) {
			keyPressed(KeyCodes.CONFIRM);
		} else if (button != null && button.type == 2) {
			keyPressed(KeyCodes.CANCEL);
		} else {
			keyPressed(KeyCodes.confirm);
		}
	}

	/**
	 * The speaker turns back and a wanderer walks on; closing the dialogue lets the script go on.
	 */
	private static void endDialogue(final GameScene scene, final ChatBubble d) {
		final Role speaker = d.speaker;
		if (speaker != null && speaker.layer <= 2) {
			speaker.setDirection(speaker.savedDirection);
			speaker.startPathing();
		}
		scene.subState = 1;
		scene.closeDialog();
	}

	/**
	 * Pays out money, items and equipment, marks the box opened for good and shows what was found.
	 */
	private static void openBox(final GameScene scene, final TreasureBox box) {
		GameData.loadItemData();
		final Vector lines = new Vector();
		if (box.money > 0) {
			GameData.money += box.money;
			lines.addElement("获得金钱" + box.money);
		}
		for (int i = 0; box.items != null && i < box.items.length; i++) {
			GameData.addItem(box.items[i], 1);
			lines.addElement("获得" + GameData.itemNames[box.items[i] - 1]);
		}
		for (int i = 0; box.equips != null && i < box.equips.length; i++) {
			GameData.addBagItem(box.equips[i], -1);
			lines.addElement("获得" + Equipment.names[box.equips[i] - 1]);
		}
		if (lines.size() == 0) {
			lines.addElement("箱子是空的");
		}
		box.opened = 1;
		box.money = 0;
		box.items = null;
		box.equips = null;
		box.updateFrame();
		GameData.openedBoxes = TextUtil.appendShort(GameData.openedBoxes, box.id);
		scene.messageLines = new String[lines.size()];
		lines.copyInto(scene.messageLines);
		scene.textIndex = 0;
		scene.subState = 5;
		scene.touchedBox = null;
		scene.touchingBox = false;
	}
}
