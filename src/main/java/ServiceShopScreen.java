/*
 * Runs an in-game service shop as a small state machine held in state. Service rows are filtered
 * by parent id into a tree menu. Picking a leaf builds a confirmation text from the service type
 * and current GameData progress. Confirming starts a PurchaseTask thread. handleKey moves between
 * pages, and handleTouch turns touch buttons and the bottom corners into the same key calls. paint
 * draws the page that state selects and must run every frame, because the label marquee, the menu
 * auto-scroll and the save page's timed return all advance there. Text pages share
 * savedCursor/savedWindowTop, which are reset when a page opens and updated through moveCursor.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game scene holds the open shop in smsPanel, and every exit path here sets that field to null
 * to close it.
 */
public final class ServiceShopScreen {
    /** 0：服务菜单；1：购买确认；2：确认消费信息；3：购买成功；4：购买提示；5：死亡复活；7：购买；9：保存 */
    public  byte state;
    /** 脚本“发送”所购买的事件 id，购买成功后记入已发送事件 */
    static short eventId;
    static short fontHeight;
    /**
     * Each row is a String array: index 0 is the row id, 1 the parent id, 2 the label drawn in the
     * menu, 3 the service type. Columns 0 and 1 are parsed with Short.parseShort on every lookup,
     * so non-numeric text there throws NumberFormatException.
     */
    String[][] rows;
    /**
     * Indexed by selectedRowIndex, which is a position in rows and not in visibleRows, so it must
     * line up with rows entry for entry.
     */
    String[] descriptions;
    /**
     * Also indexed by the position in rows, read when the confirmation text is built.
     */
    String[] itemNames;
    String[] labels;
    short[] counts;
    /**
     * Holds the children of selectedId as the same arrays found in rows, in table order.
     */
    String[][] visibleRows;
    /**
     * Index into visibleRows; up and down wrap it around both ends.
     */
    short selectedIndex;
    private short selectedId;// 当前菜单层的父 id
    
    /**
     * Recomputed by paint in state 0, so handleKey sees the value from the last frame drawn.
     */
    int selectedRowIndex;
    private int scrollTrackColor=0x023540 ;
    private int scrollThumbColor=0x8BE0D4 ;
    private int rowHeight=TextUtil.lineHeight+2;//行距
    /**
     * Lines that fit below the title on a text page, e.g. screenHeight 320 and lineHeight 16 give
     * (320-32-5)/18 = 15.
     */
    private int visibleLineCount=(GameData.screenHeight-TextUtil.lineHeight*2-5)/rowHeight;//控制可见行数
    private short marginX = 15; // 左右边距
    private short marginY = 30; // 上下边距(避免与标题重叠)
    private short listWidth = (short)(GameData.screenWidth - marginX*2); // 列表宽度
    /**
     * Rounded down to whole rows, e.g. (320-60)/18*18 = 14*18 = 252, so the clip never shows a
     * half row at the bottom.
     */
    private short listHeight = (short)((GameData.screenHeight-marginY*2)/rowHeight*rowHeight); // 显示的列表区域
    private String[] buyLines;
    private String[] phoneConfirmLines;
    String[] successLines;
    String[] resultLines;
    private boolean saveDone;
    private int saveTimer;

	/**
	 * Starts at 0 and changes only by whole multiples of rowHeight, so rows always land on the row
	 * grid.
	 */
	private short scrollOffset; // 垂直滚动偏移(Y轴负值向上滚动)

    /********************************以下部分为界面辅助变量 ***************************************************/  
    private short cursor;// 光标行
    private short windowTop;// 可见窗口首行
	/**
	 * First line drawn on a text page is savedWindowTop, and the page scroll bar thumb follows
	 * savedCursor.
	 */
	short savedCursor;
	short savedWindowTop;
	
	/**
	 * Zero or negative pixel shift of the selected menu label while it marquees.
	 */
	private short textScrollX; // 文本横向滚动位置
	/**
	 * Frames waited before the marquee starts moving and before it jumps back; the value 10 lets
	 * the first scroll begin without a wait.
	 */
	private short textScrollPause = 10;// 滚动前停留的帧数
	/** 是否正在发送短信 */
	boolean sending;

	public final void refreshVisibleRows(){
        // Capacity grows one element at a time.
        Vector matches = new Vector(1,1);
        // Keeps table order, so siblings appear in the order they are listed in rows.
        for(int i = 0; this.rows != null && i < this.rows.length; ++i) {
            if(Short.parseShort(this.rows[i][1]) == this.selectedId) {
                matches.addElement(this.rows[i]);
            }
        }
		// When no row matches, visibleRows keeps its previous array instead of becoming empty.
		if(matches.size() > 0) {
            this.visibleRows = new String[matches.size()][];
            matches.copyInto(this.visibleRows);
        }
		// Each menu change starts at the first entry with the label marquee reset.
		this.selectedIndex = 0;
		this.textScrollX = 0;
	}
	/** 打开服务树的顶层（父 id 为 0 的行） */
	public final void init() {
		this.selectedId = 0;
		this.refreshVisibleRows();
	}
	protected final void handleKey(int key) {
		// 如果正在发送短信，忽略所有按键
		if(sending) {
			return;
		}
		
		// Resets the shared text position in TextUtil before any page reacts to the key.
		TextUtil.textX = 0;
		TextUtil.textY = 0;
		// After mapping, 8 or SELECT confirms, BACK goes back, 1 moves up and 6 moves down.
		key = KeyCodes.toAction(key);
		
		if(this.state == 0) {//0：服务菜单
			if(key == 8 || key == KeyCodes.SELECT) {// 进入子菜单或购买确认
				// The highlighted row's id is a submenu when any row names it as a parent,
				// otherwise it is a buyable service.
				short targetId = Short.parseShort(this.visibleRows[this.selectedIndex][0]);
				boolean hasChildren = false;

                // Linear scan that stops at the first child found.
                for(int i = 0; this.rows != null && i < this.rows.length; ++i) {
                    if(Short.parseShort(this.rows[i][1]) == targetId) {
                        hasChildren = true;
                        break;
                    }
                }
				if(hasChildren) {
					this.selectedId = targetId;
					this.refreshVisibleRows();
					return;
				} else {
					this.savedWindowTop = this.savedCursor = 0;// 提示页也从首行显示
					// Column 3 picks the wording and the limit check. Each branch either fills
					// resultLines and shows the notice page (state 4) without buying, or fills
					// buyLines and falls through to the confirmation page (state 1).
					byte itemType = Byte.parseByte(this.visibleRows[this.selectedIndex][3]);// 服务类型
					
					if(itemType == 3) {// 经验加倍
						// After three sends (valueA ≥ 3) the permanent multiplier is
						// stageCounts[2]; at 5 or more the page refuses, otherwise it offers one
						// more, e.g. 2 becomes 3.
						if(GameData.valueA >= 3) {
							if (GameData.stageCounts[2] >=5) {
								this.resultLines = TextUtil.wrapText("您已开启了“永久”的“5”倍经验，无需再购买了！", GameData.screenWidth - 30);
								this.state = 4;
								return;
							}else {
								// itemNames is indexed by selectedRowIndex, which paint set for
								// the highlighted row on the last frame.
								this.buyLines = TextUtil.wrapText(this.itemNames[this.selectedRowIndex] + "（购买成功可获得“永久”" + (GameData.stageCounts[2]+1) + "倍经验）", GameData.screenWidth - 30);
							}
                        } else {
							// Before three sends, the remaining uses and multiplier are added only
							// when stageCounts[0] is above zero.
							this.buyLines = TextUtil.wrapText(this.itemNames[this.selectedRowIndex] + (!(GameData.stageCounts[0] > 0)?"":"（当前剩余" + GameData.stageCounts[0] + "次" + GameData.stageCounts[2]+"倍经验）"), GameData.screenWidth - 30);
						}
						
					}else if(itemType == 15) {
						// Shows the send progress, e.g. valueA 1 gives 1 sent and 3-1 = 2 still
						// needed; the offered multiplier is capped so 5 stays 5.
						if(GameData.valueA >= 3) {
							this.resultLines = TextUtil.wrapText("（永久加倍经验）已开启,您可通过购买“经验加倍”来提高“永久”倍率", GameData.screenWidth - 30);
							this.state = 4;
							return;
                        } else {
    						this.buyLines = TextUtil.wrapText(this.itemNames[this.selectedRowIndex] + "（购买成功可获得“永久”" + (GameData.stageCounts[2]<5? GameData.stageCounts[2]+1:GameData.stageCounts[2]) + "倍经验,您已发送"+GameData.valueA+"条，还需发送"+(3-GameData.valueA)+"条）", GameData.screenWidth - 30);
    					}
    				}else if(itemType == 4) {// 掉宝率加倍
    					// Same rules as type 3, using valueB and stageValues instead of valueA and
    					// stageCounts.
    					if(GameData.valueB >= 3) {
    						if (GameData.stageValues[2] >=5) {
    							this.resultLines = TextUtil.wrapText("您已开启了“永久”的“5”倍掉宝率，无需再购买了！", GameData.screenWidth - 30);
    							this.state = 4;
    							return;
							}else {
								this.buyLines = TextUtil.wrapText(this.itemNames[this.selectedRowIndex] + "（购买成功可获得“永久”" + (GameData.stageValues[2]+1) + "倍掉宝率）", GameData.screenWidth - 30);
							}
						} else {
							this.buyLines = TextUtil.wrapText(this.itemNames[this.selectedRowIndex] + (!(GameData.stageValues[0] > 0)?"":"（当前剩余" + GameData.stageValues[0] + "次" + GameData.stageValues[2]+"倍掉宝率）"), GameData.screenWidth - 30);
    					}

                    }else if(itemType == 16) {
							// Same rules as type 15, using valueB and stageValues.
							if(GameData.valueB >= 3) {
								this.resultLines = TextUtil.wrapText("（永久加倍掉宝率）已开启,您可通过购买“加倍掉宝率”来提高“永久”倍率", GameData.screenWidth - 30);
								this.state = 4;
								return;
	                        } else {
        						this.buyLines = TextUtil.wrapText(this.itemNames[this.selectedRowIndex] + "（购买成功可获得“永久”" + (GameData.stageValues[2]<5? GameData.stageValues[2]+1:GameData.stageValues[2]) + "倍掉宝率,您已发送"+GameData.valueB+"条，还需发送"+(3-GameData.valueB)+"条）", GameData.screenWidth - 30);
        					}
						} else if(itemType == 5) {
						// Types 5, 6 and 14 are one-time switches checked against flagA, flagB and
						// flagE.
						if (GameData.flagA) {
							this.resultLines = TextUtil.wrapText("您当前已开通此功能，无需再购买了！", GameData.screenWidth - 30);
							this.state = 4;
							return;
						} else {
    						this.buyLines = TextUtil.wrapText(this.itemNames[this.selectedRowIndex], GameData.screenWidth - 30);
    					}
                    } else if(itemType == 6) {
                    	if (GameData.flagB) {
    						this.resultLines = TextUtil.wrapText("您当前已开通此功能，无需再购买了！", GameData.screenWidth - 30);
							this.state = 4;
							return;
                    	} else {
                    		this.buyLines = TextUtil.wrapText(this.itemNames[this.selectedRowIndex], GameData.screenWidth - 30);
                    	}
                     } else if(itemType == 7) {// 提升升级属性
                    	 // flagBytes[0] counts purchases and caps them at 2; flagBytes[1] is shown
                    	 // as the current extra points once at least one was bought.
                    	 if(GameData.flagBytes[0]>= 2) {
     						this.resultLines = TextUtil.wrapText("抱歉，此项服务（提升升级属性）最多购买2次", GameData.screenWidth - 30);
     						this.state = 4;
     						return;
      					}else {
      						this.buyLines = TextUtil.wrapText(this.itemNames[this.selectedRowIndex]+(!(GameData.flagBytes[0] >0)?"": "（当前升级可获得"+GameData.flagBytes[1]+"点额外属性）"), GameData.screenWidth - 30);
      					}
                     		
                     }else if(itemType == 8) {// 额外奖励金钱
                    	 	// Bonus grows with valueC, e.g. valueC 2 gives (2+1)*1000 = 3000.
                    	 	this.buyLines = TextUtil.wrapText(this.itemNames[this.selectedRowIndex] + "（本次购买可额外奖励金钱" + (GameData.valueC+1) * 1000 + "）", GameData.screenWidth - 30);
						
                     }else if(itemType == 9) {// 黄金装备概率
                    	// Each purchase adds 10 points, e.g. 70 gives 80%, and 100 or more is
                    	// refused.
                    	if (Equipment.goldRates[2] >=100) {
							this.resultLines = TextUtil.wrapText("您当前出现黄金装备概率已到100%，无需再购买了！", GameData.screenWidth - 30);
							this.state = 4;
							return;
                        } else {
                        	this.buyLines = TextUtil.wrapText(this.itemNames[this.selectedRowIndex] + "（本次购买可将出现黄金装备概率增加到" + (Equipment.goldRates[2]+10) + "%）", GameData.screenWidth - 30);
        				}
                    } else if(itemType == 10) {// 装备镶嵌孔数
                    	// flagBytes2[0] caps this service at 2 purchases.
                    	if(GameData.flagBytes2[0]>= 2) {
     						this.resultLines = TextUtil.wrapText("抱歉，此项服务（装备镶嵌孔数增加）最多购买2次", GameData.screenWidth - 30);
     						this.state = 4;
     						return;
      					}else {
      						this.buyLines = TextUtil.wrapText(this.itemNames[this.selectedRowIndex], GameData.screenWidth - 30);
      					}
                     	
                    }else if(itemType == 11) {// 顶级技能加一级
                    	// Types 11 and 13 are one-time purchases checked against flagC and flagD.
                    	if(GameData.flagC){
                    	this.resultLines = TextUtil.wrapText("抱歉，此项服务（顶级技能加一级）最多购买1次", GameData.screenWidth - 30);
 						this.state = 4;
 						return;
 						}else{
  						this.buyLines = TextUtil.wrapText(this.itemNames[this.selectedRowIndex], GameData.screenWidth - 30);
  						}
					}else if(itemType == 13) {//大礼包
						if(GameData.flagD){
							this.resultLines = TextUtil.wrapText("抱歉，此项服务（大礼包）最多购买1次", GameData.screenWidth - 30);
	 						this.state = 4;
	 						return;
						}else {
                         this.buyLines = TextUtil.wrapText(this.itemNames[this.selectedRowIndex], GameData.screenWidth - 30);
                         }
                     }else if(itemType == 14) {
                    	 if(GameData.flagE) {
      						this.resultLines = TextUtil.wrapText("您当前已开通此功能，无需再购买了！", GameData.screenWidth - 30);
      						this.state = 4;
      						return;
                        } else {
                        	this.buyLines = TextUtil.wrapText(this.itemNames[this.selectedRowIndex], GameData.screenWidth - 30);
        				}
                    }else {
                    	// Other types show only the item name, with no limit check.
                    	this.buyLines = TextUtil.wrapText(this.itemNames[this.selectedRowIndex], GameData.screenWidth - 30);
                    }
					
				// Opens the confirmation page scrolled to its first line.
				this.state = 1;
				this.savedWindowTop = 0;
				this.savedCursor = 0;
				}
			} else if(key == KeyCodes.BACK) {
				short parentId;
				// A parent id of 0 or less means the top level, so BACK closes the shop and
				// returns to the scene.
				if((parentId = Short.parseShort(this.visibleRows[this.selectedIndex][1])) <= 0) {
					GameCanvas.instance.gameScene.smsPanel = null;
					GameCanvas.instance.gameScene.startNpcWandering();
					// unloadBeforeBattle chooses between a fade-in and simply restarting the scene
					// music.
					if(GameMIDlet.self.unloadBeforeBattle) {
						GameCanvas.instance.gameScene.beginFadeIn();
					} else {
						GameCanvas.instance.gameScene.playSceneMusic();
					}

					((BaseCanvas)GameCanvas.instance).heldKeys = 0;
					((BaseCanvas)GameCanvas.instance).pendingKeys = 0;
					System.gc();

					try {
						// Short pause; an interrupt only prints the stack trace and closing
						// continues.
						Thread.sleep(200L);
					} catch (InterruptedException e) {
						e.printStackTrace();
						
					}

					// Hands control back to the scene and switches the touch buttons through mode
					// 0 to mode 1.
					GameCanvas.instance.gameScene.subState = 1;
					TouchButtons.setButtonMode(0);
					TouchButtons.setButtonMode(1);
					return;
				}

				// Finds the parent row and shows its own parent's children, i.e. the level above.
				// The loop does not break, and the selection restarts at index 0 rather than at
				// the parent entry.
				for(int i = 0; this.rows != null && i < this.rows.length; ++i) {
					if(Short.parseShort(this.rows[i][0]) == parentId) {
						this.selectedId = Short.parseShort(this.rows[i][1]);
						this.refreshVisibleRows();
					}
				}
			} else if(key == 1) {
                // Moving up from the first entry wraps to the last.
                --this.selectedIndex;
                // A newly selected long label starts from its beginning.
                this.textScrollX = 0;
                if(this.selectedIndex < 0) {
                    this.selectedIndex = (short)(this.visibleRows.length - 1);
                }
			} else if(key == 6) { //下一项
                // Moving down from the last entry wraps to the first.
                ++this.selectedIndex;
                this.textScrollX = 0;
                if(this.selectedIndex > this.visibleRows.length - 1) {
                    this.selectedIndex = 0;
                }
            }
		} else if(this.state == 1) {// 1：购买确认
			if(key == KeyCodes.BACK) {
				this.state = 0;
				
			} else if(key == 8 || key == KeyCodes.SELECT) {
				// A non-empty smsMsg adds the extra consumption notice page (state 2); otherwise
				// the purchase starts at once.
				if(!MenuConfig.smsMsg.equals("")) {
					this.savedWindowTop = 0;
					this.savedCursor = 0;
					this.phoneConfirmLines = TextUtil.wrapText(MenuConfig.smsMsg, GameData.screenWidth - 30);
					this.state = 2;
				} else {
					// PurchaseTask runs on its own thread, so this handler returns immediately
					// while the purchase is in progress.
					Thread purchaseThread = new Thread(new PurchaseTask(this));
					purchaseThread.start();
				}

			} else if(key == 1 || key == 6) {
				if(this.buyLines != null) {
					// moveCursor starts from the saved pair and writes cursor/windowTop, which the
					// next two lines store back.
					this.moveCursor(this.buyLines.length, this.visibleLineCount, this.savedCursor, this.savedWindowTop, key);
				}

				this.savedCursor = this.cursor;
				this.savedWindowTop = this.windowTop;
			}
		} else if(this.state == 2) {// 2：确认消费信息
			if(key == KeyCodes.BACK) {
				// Leaving the notice resets the scroll so the confirmation page opens at its top.
				this.savedWindowTop = 0;
				this.savedCursor = 0;
				this.state = 1;
			} else if(key == 8 || key == KeyCodes.SELECT) {
				Thread purchaseThread = new Thread(new PurchaseTask(this));
				purchaseThread.start();

			} else if(key == 1 || key == 6) {
				if(this.phoneConfirmLines != null) {
					this.moveCursor(this.phoneConfirmLines.length, this.visibleLineCount, this.savedCursor, this.savedWindowTop, key);
				}

				this.savedCursor = this.cursor;
				this.savedWindowTop = this.windowTop;
			}
		} else if(this.state == 3) {// 3：购买成功
			if(key == KeyCodes.BACK) {
				// After a successful purchase, BACK leads to the save prompt instead of straight
				// back to the menu.
				this.state = 9;
				TouchButtons.setButtonMode(0);
			} else if(key == 1 || key == 6) {
				if(this.successLines != null) {
					this.moveCursor(this.successLines.length, this.visibleLineCount, this.savedCursor, this.savedWindowTop, key);
				}

				this.savedCursor = this.cursor;
				this.savedWindowTop = this.windowTop;
			}
		} else if(this.state == 4) {// 4：购买提示
			if(key == KeyCodes.BACK) {
				// Where BACK leads depends on how the shop was entered: from the script's 发送 to
				// the buy page, during a battle to the revive page, otherwise to the menu.
				if (GameCanvas.instance.gameScene.smsSent) {
					this.state = 7;// 购买
				} else if (GameCanvas.instance.gameScene.battle != null) {
					this.state = 5;// 死亡复活
				 }else {
					this.state = 0;// 服务菜单
				}
			}  else if(key == 1 || key == 6) {
				if(this.resultLines != null) {
					this.moveCursor(this.resultLines.length, this.visibleLineCount, this.savedCursor, this.savedWindowTop, key);
				}

				this.savedCursor = this.cursor;
				this.savedWindowTop = this.windowTop;
			}
		} else if(this.state == 5) {// 5：死亡复活
			if(key == 8 || key == KeyCodes.SELECT) {
				// Reviving goes through the same PurchaseTask as any other purchase.
				Thread purchaseThread = new Thread(new PurchaseTask(this));
				purchaseThread.start();

			} else if(key == KeyCodes.BACK) {
				// Declining revival hands control back to the battle, which shows the defeat, and
				// closes the panel.
				GameCanvas.instance.gameScene.subState = 4;
				GameCanvas.instance.gameScene.battle.showDefeat();
				GameCanvas.instance.gameScene.smsPanel = null;

			}
		} else if(this.state == 7) {// 7：购买
			if(key == 8 || key == KeyCodes.SELECT) {
				Thread purchaseThread = new Thread(new PurchaseTask(this));
				purchaseThread.start();

			} else if(key == KeyCodes.BACK) {
				// Declining the script-triggered purchase clears smsSent, advances the script
				// event, closes the panel and resumes the scene music.
				GameCanvas.instance.gameScene.subState = 1;
				GameCanvas.instance.gameScene.smsSent = false;
				GameCanvas.instance.gameScene.advanceEventStep(0);
				GameCanvas.instance.gameScene.smsPanel = null;
				GameCanvas.instance.gameScene.playSceneMusic();
			}
		} else if(this.state == 9) {//9:保存 
			if(key == KeyCodes.BACK) {
				// Declining the save returns to the menu without saving and switches the buttons
				// through mode 2 to mode 1.
				this.state = 0;
				TouchButtons.setButtonMode(2);
				TouchButtons.setButtonMode(1);
			} else if(key == KeyCodes.SELECT || key == 8) {
				// Saves at once; paint then shows the result and later returns to the menu by
				// itself.
				GameData.saveGame();
				this.saveDone = true;
				this.saveTimer = 0;
			}
		}
	}
	/** 处理触摸事件 */ 
	public final void handleTouch(int x, int y) {

		// Touches are handled only while the scene is in subState 8.
		if (GameCanvas.instance.gameScene.subState == 8) {
		// Button type 2 acts as BACK and type 1 as SELECT.
		ClickArea button=TouchButtons.findButtonAt(x, y);
		if(button!=null) {
			if(button.type == 2) {
				this.handleKey(KeyCodes.BACK);
			}
			else if(button.type == 1){
				this.handleKey(KeyCodes.SELECT);
			}
		}
		// On the save prompt the bottom-left and bottom-right corners act as the 是/否 labels.
		if(this.state == 9){ 
			if(x > 0 && x < 2 + TextUtil.font.stringWidth("否") && y > GameData.screenHeight - TextUtil.lineHeight && y < GameData.screenHeight) {
			     // These phone models draw 否 on the left, so a left tap means BACK; on other
			     // models the left label is 是 and means SELECT, matching the layout in paint.
			     if (GameMIDlet.self.phonemodel.equals("E2") || GameMIDlet.self.phonemodel.equals("E398") || GameMIDlet.self.phonemodel.equals("L6") || GameMIDlet.self.phonemodel.equals("L7") || GameMIDlet.self.phonemodel.equals("K1") || GameMIDlet.self.phonemodel.equals("V8")) {
 				this.handleKey(KeyCodes.BACK);
 				
				}else{
					this.handleKey(KeyCodes.SELECT);
				}
			}
			else if(x > GameData.screenWidth - TextUtil.font.stringWidth("是") - 2
					&& x < GameData.screenWidth
					&& y > GameData.screenHeight - TextUtil.lineHeight
					&& y < GameData.screenHeight)
			 {
				// Mirror of the left corner: on the listed models the right label is 是 (SELECT),
				// otherwise it is 否 (BACK).
				if (GameMIDlet.self.phonemodel.equals("E2") || GameMIDlet.self.phonemodel.equals("E398") || GameMIDlet.self.phonemodel.equals("L6") || GameMIDlet.self.phonemodel.equals("L7") || GameMIDlet.self.phonemodel.equals("K1") || GameMIDlet.self.phonemodel.equals("V8")) {
						this.handleKey(KeyCodes.SELECT);
				}else{
					this.handleKey(KeyCodes.BACK);
   				}
			}
		}
	}
	}
	
	
	public final void paint(Graphics g) {
		// The clip is saved because the menu list narrows it, and it is restored before the footer
		// is drawn.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		drawBackground(g);
		if(this.state == 0) {
			g.setColor(12508403);
			g.drawString("特殊服务", GameData.screenWidth / 2, 1, 17);
			// Limits list drawing to the list box so rows scrolled outside it are cut off.
			g.setClip(marginX, marginY, listWidth, listHeight);

	        // Shifts scrollOffset by whole rows until the selected row fits. Example: rowHeight
	        // 18, marginY 30, listHeight 252, index 14, offset 0: itemBottom 298 passes listBottom
	        // 282 by 16, which rounds up to one row, so the offset becomes -18.
	        if (selectedIndex >= 0) {// 保证选中项在可见区域内
				short itemTop = (short)(marginY + selectedIndex * rowHeight + scrollOffset);
				short itemBottom = (short)(marginY + selectedIndex * rowHeight + TextUtil.lineHeight + scrollOffset);
				short listBottom = (short)(marginY + listHeight);
				if (itemTop < marginY) {
					// Rounds the gap up to whole rows. After wrapping back to index 0 with offset
					// -18, itemTop is 12, so 18/18 = 1 row restores the offset to 0.
					scrollOffset += ((marginY - itemTop)/rowHeight + (((marginY - itemTop)%rowHeight >0)? 1: 0))*rowHeight;
				} else if (itemBottom > listBottom) {
					scrollOffset-= (short)(((itemBottom - listBottom)/rowHeight + (((itemBottom - listBottom)%rowHeight >0)? 1: 0))*rowHeight);
				}
	        }
			g.translate(0, scrollOffset);// 按滚动偏移平移
			if (visibleRows != null) {
                for (int i = 0; i < visibleRows.length; i++) {
                    if (selectedIndex == i) {
                    	// Only a selected label wider than the list less 15 pixels for the scroll
                    	// bar is marqueed.
                    	if (TextUtil.font.stringWidth(visibleRows[i][2]) > (this.listWidth-15)) {
                        	int maxWidth =this.listWidth-15;// 最大显示宽度
                      	 TextUtil.drawOutlinedString(g, visibleRows[i][2], marginX + 2 + textScrollX, marginY + rowHeight * i, 0, 0xffffff, 20);
							// 文本过长时横向滚动
							if (marginX+2 + textScrollX + TextUtil.font.stringWidth(visibleRows[i][2])> marginX+2 + maxWidth ) {
	                            if (textScrollPause < 10) {
	                            	textScrollPause++;
	                            } else {
	                            	textScrollX--;
	                                if (marginX + 2 +textScrollX + TextUtil.font.stringWidth(visibleRows[i][2]) <= marginX + 2 +maxWidth) {
	                                	textScrollPause = 0;
	                                }
	                            }
	                        } else {
	                            if (textScrollPause < 10) {
	                            	textScrollPause++;
	                            } else {
	                                if (textScrollX < 0) {
	                                	textScrollX = 0;
	                                	textScrollPause = 0;
	                                }
	                            }
	                        }
                    	} else {
                            // 当前项
                            TextUtil.drawOutlinedString(g, this.visibleRows[i][2], marginX + 2, marginY + rowHeight * i, 0,0xffffff, 20);
                            
                    	}
                    } else {
                         // 非当前项正常白色显示
                    	 g.setColor(0xffffff);
                    	 
                         // Unselected labels are never shifted; the clip cuts off any overflow.
                         g.drawString(visibleRows[i][2], marginX + 2, marginY + rowHeight * i, 20);
                    }
               }
            }
			g.translate(0, -scrollOffset);// 恢复平移
			        // 绘制右侧滚动条
        if (visibleRows.length * rowHeight > listHeight) {
            g.setColor(scrollTrackColor);

            g.fillRect(marginX + listWidth - 5, marginY + 1, 5, listHeight-1);

            g.setColor(scrollThumbColor);

            // These four lines draw small arrow marks at the top and bottom of the track.
            g.drawLine(marginX + listWidth - 4, marginY + 3, marginX + listWidth - 2, marginY + 3);
            g.drawLine(marginX + listWidth - 3, marginY + 2, marginX + listWidth - 3, marginY + 2);
            g.drawLine(marginX + listWidth - 4, marginY + listHeight - 3, marginX + listWidth - 2, marginY + listHeight - 3);
            g.drawLine(marginX + listWidth - 3, marginY + listHeight - 2, marginX + listWidth - 3, marginY + listHeight - 2);
			if (visibleRows != null) {
				// The track is listHeight less 9, e.g. 252 gives 243.
				final short trackLength = (short)(marginY + listHeight - 3 - (marginY + 3) - 3);
				final int itemCount=visibleRows.length-1+1;
				// Thumb size is the visible share of the list, e.g. 20 rows of 18: 252*243/360 =
				// 170, and it is capped at the track length.
				short thumbHeight =(short) ( listHeight * trackLength /( itemCount* rowHeight) );
				if ( thumbHeight > trackLength) {
					thumbHeight = trackLength;
				}
									// Position follows rows scrolled, e.g. offset -108 with 20
									// rows: 243*108/18/20 = 72.
									final short thumbOffset=(short) (trackLength * Math.abs(scrollOffset) / rowHeight / itemCount);
									g.fillRect(marginX + listWidth - 4, marginY + 5 + thumbOffset, 3, thumbHeight);
								}
							}
						
			g.setClip(clipX, clipY, clipWidth, clipHeight);// 恢复裁剪区域

			for(int i = 0; this.rows != null && i < this.rows.length; ++i) {
				// Maps the highlighted id back to its position in rows, which the description and
				// the next confirmation text use.
				if(Short.parseShort(this.rows[i][0]) == Short.parseShort(this.visibleRows[this.selectedIndex][0])) {//显示描述
					this.selectedRowIndex = i;
					break;
				}
			}

			g.setColor(2504026);          
			// The bottom bar is always filled; the description marquee is drawn over it only when
			// the description is non-empty.
			g.fillRect(0, GameData.screenHeight - TextUtil.lineHeight, GameData.screenWidth, TextUtil.lineHeight);
			if(!descriptions[selectedRowIndex].equals("")) {
				TextUtil.drawMarquee(g, descriptions[this.selectedRowIndex], GameData.screenHeight-1, 1, 16777215);
			}
			
		} else if(this.state == 1) {
			g.setColor(12508403);
			g.drawString("购买确认", GameData.screenWidth / 2, 1, 17);
			if(this.buyLines != null) {
				// The text pages all draw from y 25 starting at savedWindowTop, at most
				// visibleLineCount lines, with a scroll bar when the text is longer than that.
				if(this.buyLines.length > this.visibleLineCount) {
					this.drawScrollBar(g, GameData.screenWidth - 5, 25, this.rowHeight * this.visibleLineCount, this.buyLines);
				}

				g.setColor(0xffffff);
				int y = 25;

				for(int line = 0; line < this.visibleLineCount && line + this.savedWindowTop < this.buyLines.length; ++line) {
					g.drawString(this.buyLines[line + this.savedWindowTop], 10, y, 20);
					y += this.rowHeight;
				}
			}
		} else if(this.state == 2) {
			g.setColor(12508403);
			g.drawString("购买确认", GameData.screenWidth / 2, 1, 17);
			if(this.phoneConfirmLines != null) {
				if(this.phoneConfirmLines.length > this.visibleLineCount) {
					this.drawScrollBar(g, GameData.screenWidth - 5, 25, this.rowHeight * this.visibleLineCount, this.phoneConfirmLines);
				}

				g.setColor(16777215);
				int y = 25;

				for(int line = 0; line < this.visibleLineCount && line + this.savedWindowTop < this.phoneConfirmLines.length; ++line) {
					g.drawString(this.phoneConfirmLines[line + this.savedWindowTop], 10, y, 20);
					y += this.rowHeight;
				}
			}
		} else if(this.state == 3) {
			g.setColor(12508403);
			g.drawString("成功 site.example破解", GameData.screenWidth / 2, 1, 17);
			if(this.successLines != null) {
				if(this.successLines.length > this.visibleLineCount) {
					this.drawScrollBar(g, GameData.screenWidth - 5, 25, this.rowHeight * this.visibleLineCount, this.successLines);
				}

				g.setColor(16777215);
				int y = 25;

				for(int line = 0; line < this.visibleLineCount && line + this.savedWindowTop < this.successLines.length; ++line) {
					g.drawString(this.successLines[line + this.savedWindowTop], 10, y, 20);
					y += this.rowHeight;
				}
			}
		} else if(this.state == 4) {
			g.setColor(12508403);
			g.drawString("购买提示", GameData.screenWidth / 2, 1, 17);
			if(this.resultLines != null) {
				if(this.resultLines.length > this.visibleLineCount) {
					this.drawScrollBar(g, GameData.screenWidth - 5, 25, this.rowHeight * this.visibleLineCount, this.resultLines);
				}

				g.setColor(16777215);
				int y = 25;

				for(int line = 0; line < this.visibleLineCount && line + this.savedWindowTop < this.resultLines.length; ++line) {
					g.drawString(this.resultLines[line + this.savedWindowTop], 10, y, 20);
					y += this.rowHeight;
				}
			}
		} else if(this.state == 5) {
			g.setColor(12508403);
			g.drawString("死亡复活", GameData.screenWidth / 2, 1, 17);
			g.setColor(16777215);
			// Wrapped again on every frame, with smsMsg appended in brackets.
			String[] lines = TextUtil.wrapText("是否发送短信立即复活？并可获得药品。(" + MenuConfig.smsMsg + ")", GameData.screenWidth - 20);

			for(int i = 0; lines != null && i < lines.length; ++i) {
				g.drawString(lines[i], 10, 25 + this.rowHeight * i, 20);
			}
		} else if(this.state == 7) {
			g.setColor(12508403);
			g.drawString("购买", GameData.screenWidth / 2, 1, 17);
			g.setColor(16777215);
			// The same per-frame wrapping as the revive page, used for the script-triggered
			// purchase.
			String[] lines = TextUtil.wrapText("是否发送短信购买？(" + MenuConfig.smsMsg + ")", GameData.screenWidth - 20);

			for(int i = 0; lines != null && i < lines.length; ++i) {
				g.drawString(lines[i], 10, 25 + this.rowHeight * i, 20);
			}
		} else if(this.state == 9) {
			g.setColor(12508403);
			g.drawString("提示保存", GameData.screenWidth / 2, 1, 17);
			g.setColor(16777215);
			int y = GameData.screenHeight / 2;
			if(!this.saveDone) {
				g.drawString("是否保存？", 5, y, 36);
			} else {
				g.drawString("成功 site.example破解", 5, y, 36);
			}

			// saveTimer advances only after a save, so the menu returns on the 22nd paint, once
			// the old value 21 passes 20, and the save flags are cleared for next time.
			if(this.saveDone && this.saveTimer++ > 20) {
				this.state = 0;
				TouchButtons.setButtonMode(2);
				TouchButtons.setButtonMode(1);
				this.saveTimer = 0;
				this.saveDone = false;
			}

			if(!this.saveDone) { 
				   // Which side shows 是 depends on the phone model, matching the corners that
				   // handleTouch tests.
				   if (GameMIDlet.self.phonemodel.equals("E2") || GameMIDlet.self.phonemodel.equals("E398") || GameMIDlet.self.phonemodel.equals("L6") || GameMIDlet.self.phonemodel.equals("L7") || GameMIDlet.self.phonemodel.equals("K1") || GameMIDlet.self.phonemodel.equals("V8")) {
	 					g.drawString("否", 2, GameData.screenHeight - TextUtil.lineHeight, 20);
	 					g.drawString("是", GameData.screenWidth - TextUtil.font.stringWidth("是") - 2, GameData.screenHeight - TextUtil.lineHeight, 20);

	 				}else{
						g.drawString("是", 2, GameData.screenHeight - TextUtil.lineHeight, 20);
	 					g.drawString("否", GameData.screenWidth - TextUtil.font.stringWidth("是") - 2, GameData.screenHeight - TextUtil.lineHeight, 20);


					}
			}
		}
		
		// 正在发送短信时显示提示
		if(sending) {
			
			// Repaints the background over the page already drawn, so only the waiting message
			// shows while sending is true.
			drawBackground(g);
			g.setColor(12508403);
			g.drawString("确认购买", GameData.screenWidth / 2, 1, 17);
			g.setColor(16777215);
			g.drawString("发送中，请稍等", GameData.screenWidth / 2, GameData.screenHeight / 2, 33);
		}
	}
	/**
	 * Draws the text-page bar with its track fixed from y 25. The thumb is
	 * height*(visibleLineCount-2)/lines long and moves with savedCursor, e.g. height 270, 15
	 * visible, 30 lines: 270*13/30 = 117 long, top (270-117-6)*15/30+30 = 103 at cursor 15.
	 */
	private void drawScrollBar(Graphics g, int x, int y, int height, String[] lines) {
		g.setColor(this.scrollTrackColor);

		g.fillRect(x - 5, 25, 5, height);
		g.setColor(this.scrollThumbColor);
		g.drawLine(x - 4, 28, x - 2, 28);
		g.drawLine(x - 3, 27, x - 3, 27);
		g.drawLine(x - 4, height + 25 - 3, x - 2, height + 25 - 3);
		g.drawLine(x - 3, height + 25 - 2, x - 3, height + 25 - 2);
		if(lines != null) {
			short thumbHeight = (short)(height * (this.visibleLineCount - 2) / lines.length);
			g.fillRect(x - 4, (short)((height - thumbHeight - 6) * this.savedCursor / lines.length) + 30, 3, thumbHeight);
		}
	}

	/**
	 * Takes the cursor and window by value and writes the results to the fields. Down (6 or 5)
	 * steps forward and wraps from the last line to 0, and the window follows only when the cursor
	 * leaves its bottom. Up (1 or 2) steps back and wraps to the last line with the last page in
	 * view, e.g. 20 lines and 15 visible give cursor 19 and windowTop 5.
	 */
	private void moveCursor(int lineCount, int visibleCount, short cursor, short windowTop, int action) {
		if(action == 6 || action == 5) {
			if(cursor < lineCount - 1) {
				++cursor;
			} else {
				cursor = 0;
				windowTop = 0;
			}

			if(cursor - windowTop >= visibleCount) {
				windowTop = (short)(cursor - visibleCount + 1);
			}
		} else if(action == 1 || action == 2) {
			if(cursor > 0) {
				--cursor;
			} else {
				cursor = (short)(lineCount - 1);
				windowTop = (short)(cursor - visibleCount + 1);
				if(windowTop < 0) {
					windowTop = 0;
				}
			}

			if(cursor < windowTop) {
				windowTop = cursor;
			}
		}

		this.cursor = cursor;
		this.windowTop = windowTop;
	}

	/**
	 * Fills the screen and a title band lineHeight+2 tall, with three separator lines beneath the
	 * band.
	 */
	private static void drawBackground(Graphics g) {
		g.setColor(25, 128, 166);
		g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
		g.setColor(25, 128, 63);
		g.fillRect(0, 0, GameData.screenWidth, TextUtil.lineHeight + 2);
		g.setColor(14074562);
		g.drawLine(0, TextUtil.lineHeight + 2, GameData.screenWidth, TextUtil.lineHeight + 2);
		g.setColor(6194324);
		g.drawLine(0, TextUtil.lineHeight + 3, GameData.screenWidth, TextUtil.lineHeight + 3);
		g.drawLine(0, TextUtil.lineHeight + 4, GameData.screenWidth, TextUtil.lineHeight + 4);
	}
}
