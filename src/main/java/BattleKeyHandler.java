/*
 * Turns each key press during a battle into changes of the shared battle state reached through
 * GameCanvas.instance.gameScene.battle, keeping no state of its own. The single static method maps
 * the key to an action code, then branches on battleState. State 1 is command input, run as a
 * chain of battle.subState screens: main menu, enemy target, skill list, skill target, the list in
 * playerMagicList, and its party target. States 2 to 7 cover leaving auto mode, message paging,
 * the result screen, a choice after defeat and a revive. Each confirmed command stores its kind in
 * the unit's animDelay and its targets in spawnPos, then moves currentOrderIndex to the next
 * standing unit, or calls advanceTurn once the order is used up.
 */
import java.util.Random;

/**
 * Has no fields. Everything it reads or writes lives on GameCanvas.instance.gameScene, its battle,
 * GameData, TextUtil and TouchButtons.
 */
public final class BattleKeyHandler {
   /**
    * Handles one key press per call. Only the branch for the current battleState and
    * battle.subState runs, and most branches return as soon as they finish.
    */
   public static void handleKeyAction(int keyCode) {
      // Actions 8 and KeyCodes.CONFIRM are both treated as confirm everywhere below. Actions 1 and
      // 6 move a cursor back and forward, 2 and 5 step sideways in the grid lists, and
      // KeyCodes.CANCEL backs out one level.
      int action = KeyCodes.toAction(keyCode);
      // Input is ignored unless the scene is in subState 4 and the battle has loaded (phase 1).
      if (GameCanvas.instance.gameScene.subState != 4 || GameCanvas.instance.gameScene.battle.phase != 1) {
         return;
      }

      // battleState 1 is command input. battle.subState selects the screen: 0 main menu, 1 enemy
      // target, 2 skill list, 3 skill target, 4 list in playerMagicList, 5 party target for that
      // list.
      if (GameCanvas.instance.gameScene.battle.battleState == 1) {
         if (GameCanvas.instance.gameScene.battle.subState == 0) {
            // The unit choosing a command is read through unitOrder[currentOrderIndex]. activeUnit
            // is kept equal to that index wherever the index moves.
            Role unit = GameCanvas.instance.gameScene.battle.units[GameCanvas.instance.gameScene.battle.unitOrder[GameCanvas.instance.gameScene.battle.currentOrderIndex]];
            // Confirm opens the entry under menuSelection, which ranges 0 to 4.
            if (action == 8 || action == KeyCodes.CONFIRM) {
               if (GameCanvas.instance.gameScene.battle.menuSelection == 0) {
                  // Enemy targets are stored as enemy index plus 10, and party targets as the
                  // plain unit index. A null target, a multi-target array, or a value below 10
                  // left over from an earlier party-targeted command is reset to the first enemy,
                  // and from the first enemy the cursor moves on past the fallen ones.
                  if (unit.spawnPos == null || unit.spawnPos.length > 1) {
                     unit.spawnPos = new byte[1];
                     unit.spawnPos[0] = 10;
                  }

                  // A value above 10 is kept, so the cursor reopens on the enemy targeted before.
                  // For example, with enemyCount 3 and enemyStats[0][0] at 0, the cursor moves
                  // from 10 to 11. If every enemy is down, the loop stops at 12, the last index,
                  // rather than running past enemyCount.
                  if (unit.spawnPos[0] <= 10) {
                     unit.spawnPos[0] = 10;

                     while(GameCanvas.instance.gameScene.battle.enemyStats[unit.spawnPos[0] - 10][0] <= 0 && unit.spawnPos[0] - 10 < GameCanvas.instance.gameScene.battle.enemyCount - 1) {
                        ++unit.spawnPos[0];
                     }
                  }

                  // Switches to the enemy-target screen, where the same spawnPos value is moved
                  // and then confirmed.
                  GameCanvas.instance.gameScene.battle.subState = 1;
                  TouchButtons.setButtonMode(1);
                  TouchButtons.setButtonMode(2);
               } else if (GameCanvas.instance.gameScene.battle.menuSelection == 1) {
                  // The skill list opens on its first entry. The active unit's animStep is reset
                  // with it, so the two indices agree until a skill is confirmed.
                  GameCanvas.instance.gameScene.battle.selectedSkill = 0;
                  GameCanvas.instance.gameScene.battle.units[GameCanvas.instance.gameScene.battle.activeUnit].animStep = 0;
                  GameCanvas.instance.gameScene.battle.subState = 2;
                  TouchButtons.setButtonMode(1);
                  TouchButtons.setButtonMode(2);
               } else if (GameCanvas.instance.gameScene.battle.menuSelection == 2) {
                  // selectedItem is not reset here, so the list in playerMagicList reopens at its
                  // last cursor position.
                  GameCanvas.instance.gameScene.battle.subState = 4;
                  TouchButtons.setButtonMode(1);
                  TouchButtons.setButtonMode(2);
               } else if (GameCanvas.instance.gameScene.battle.menuSelection == 3) {
                  // escaped stays false unless a roll succeeds. failText picks which toast is
                  // shown when it does not.
                  boolean escaped = false;
                  String failText = null;
                  // A scripted battle never rolls. Escape always fails with the text "逃跑无效".
                  if (GameCanvas.instance.gameScene.battle.scriptedBattle) {
                     escaped = false;
                     failText = "逃跑无效";
                  } else {
                     // Despite their names, partyLuck averages getMaxHp() over all units, and
                     // enemyLuck averages column 6 of enemyStats. For example, party values 120
                     // and 80 give 100, and enemy values 90 and 130 give 110.
                     int partyLuck = 0;
                     int enemyLuck = 0;

                     for(int i = 0; i < GameCanvas.instance.gameScene.battle.units.length; ++i) {
                        partyLuck += GameCanvas.instance.gameScene.battle.units[i].getMaxHp();
                     }

                     // Integer division truncates, so 125 and 80 average to 102.
                     partyLuck /= GameCanvas.instance.gameScene.battle.units.length;

                     for(int i = 0; GameCanvas.instance.gameScene.battle.enemyStats != null && i < GameCanvas.instance.gameScene.battle.enemyStats.length; ++i) {
                        enemyLuck += GameCanvas.instance.gameScene.battle.enemyStats[i][6];
                     }

                     enemyLuck /= GameCanvas.instance.gameScene.battle.enemyStats.length;
                     int chance;
                     // A tie favours the party. With the averages 100 and 110 from above, chance
                     // is 33.
                     if (partyLuck >= enemyLuck) {
                        chance = 66;
                     } else {
                        chance = 33;
                     }

                     Random random;
                     (random = new Random()).setSeed(System.currentTimeMillis());
                     // roll in the range 0..100
                     int roll = Math.abs(random.nextInt()) / 21474836;
                     // With chance 33, rolls 0 through 33 succeed. That is 34 of the 101 possible
                     // rolls, and the other 67 fall to the failure text.
                     escaped = roll <= chance && !GameCanvas.instance.gameScene.battle.scriptedBattle;
                     if (!escaped) {
                        failText = "逃跑失败";
                     }
                  }

                  if (escaped) {
                     // battleResult 1 is set before endBattle. unloadBeforeBattle reloads the
                     // released scene; otherwise its music resumes.
                     GameCanvas.instance.gameScene.battleResult = 1;
                     GameCanvas.instance.gameScene.endBattle();
                     if (GameMIDlet.self.unloadBeforeBattle) {
                        GameCanvas.instance.gameScene.beginFadeIn();
                     } else {
                        GameCanvas.instance.gameScene.playSceneMusic();
                     }
                  } else {
                     // animDelay 3 records a failed escape. advanceTurn is called at once, so
                     // units later in unitOrder do not get to choose commands this turn. The toast
                     // shows failText for a toastTimer of 20.
                     unit.animDelay = 3;
                     GameCanvas.instance.gameScene.battle.toastText = failText;
                     GameCanvas.instance.gameScene.battle.toastTimer = 20;
                     GameCanvas.instance.gameScene.battle.showToast = true;
                     GameCanvas.instance.gameScene.battle.advanceTurn();
                  }
               } else if (GameCanvas.instance.gameScene.battle.menuSelection == 4) {
                  // Menu entry 4 (自动) turns auto mode on, clears every unit's pending command,
                  // and resolves the turn immediately.
                  GameCanvas.instance.gameScene.battle.autoMode = true;
                  // autoRound is set together with autoMode. The loop below then gives every unit
                  // command 0, the same value a confirmed plain target sets.
                  GameCanvas.instance.gameScene.battle.autoRound = true;

                  for(int i = 0; i < GameCanvas.instance.gameScene.battle.units.length; ++i) {
                     GameCanvas.instance.gameScene.battle.units[i].animDelay = 0;
                  }

                  GameCanvas.instance.gameScene.battle.advanceTurn();
                  return;
               }
            } else if (action == 1) {
               // Moving back from entry 0 wraps to entry 4, the last of the five menu entries.
               if (GameCanvas.instance.gameScene.battle.menuSelection > 0) {
                  --GameCanvas.instance.gameScene.battle.menuSelection;
               } else {
                  GameCanvas.instance.gameScene.battle.menuSelection = 4;
               }
            } else if (action == 6) {
               // Moving forward from entry 4 wraps to entry 0.
               if (GameCanvas.instance.gameScene.battle.menuSelection < 4) {
                  ++GameCanvas.instance.gameScene.battle.menuSelection;
               } else {
                  GameCanvas.instance.gameScene.battle.menuSelection = 0;
               }
            } else if (action == KeyCodes.CANCEL) {
               // Cancel on the main menu steps back to the previous standing unit in unitOrder,
               // skipping units whose stats[3] is at or below zero as the forward path does, and
               // that unit's command is chosen again from the top entry.
               int prev = GameCanvas.instance.gameScene.battle.currentOrderIndex - 1;
               while (prev >= 0 && GameCanvas.instance.gameScene.battle.units[GameCanvas.instance.gameScene.battle.unitOrder[prev]].stats[3] <= 0) {
                  --prev;
               }

               // If no earlier unit is standing, the index stays where it is, and only the touch
               // buttons are reset.
               if (prev >= 0) {
                  GameCanvas.instance.gameScene.battle.currentOrderIndex = (byte)prev;
                  GameCanvas.instance.gameScene.battle.activeUnit = GameCanvas.instance.gameScene.battle.unitOrder[GameCanvas.instance.gameScene.battle.currentOrderIndex];
                  GameCanvas.instance.gameScene.battle.menuSelection = 0;
                  // Back at the first unit in the order, button modes 0 and 1 are set, the same as
                  // when nothing earlier could be reached.
                  if (GameCanvas.instance.gameScene.battle.currentOrderIndex == 0) {
                     TouchButtons.setButtonMode(0);
                     TouchButtons.setButtonMode(1);
                  }
               } else {
                  TouchButtons.setButtonMode(0);
                  TouchButtons.setButtonMode(1);
               }

               // The shared text scroll is rewound so the menu text starts at its beginning after
               // moving to another unit.
               TextUtil.scrollOffset = 0;
               TextUtil.scrollIndex = 0;
            }

            // Returning here keeps a main-menu key from reaching the subState checks below.
            return;
         }

         // Enemy-target screen. spawnPos[0] holds 10 plus the enemy index, within 10 to
         // 10+enemyCount-1.
         if (GameCanvas.instance.gameScene.battle.subState == 1) {
            Role unit = GameCanvas.instance.gameScene.battle.units[GameCanvas.instance.gameScene.battle.unitOrder[GameCanvas.instance.gameScene.battle.currentOrderIndex]];
            if (action != 8 && action != KeyCodes.CONFIRM) {
               if (action == 1) {
                  // Moving back skips fallen enemies but stops at index 0 even if that one is
                  // fallen. For example, from 12 with enemy 1 down, the cursor lands on 10.
                  if (unit.spawnPos[0] > 10) {
                     --unit.spawnPos[0];

                     while(GameCanvas.instance.gameScene.battle.enemyStats[unit.spawnPos[0] - 10][0] <= 0 && unit.spawnPos[0] - 10 > 0) {
                        --unit.spawnPos[0];
                     }
                  }
               } else if (action == 6) {
                  // Moving forward stops at enemyCount-1, so the cursor never wraps and never
                  // leaves enemyStats.
                  if (unit.spawnPos[0] - 10 < GameCanvas.instance.gameScene.battle.enemyCount - 1) {
                     ++unit.spawnPos[0];

                     while(GameCanvas.instance.gameScene.battle.enemyStats[unit.spawnPos[0] - 10][0] <= 0 && unit.spawnPos[0] - 10 < GameCanvas.instance.gameScene.battle.enemyCount - 1) {
                        ++unit.spawnPos[0];
                     }
                  }
               } else if (action == KeyCodes.CANCEL) {
                  // Cancel returns to the main menu and leaves spawnPos as it was. Reopening the
                  // attack entry lands on the same enemy.
                  GameCanvas.instance.gameScene.battle.subState = 0;
                  TextUtil.scrollOffset = 0;
                  TextUtil.scrollIndex = 0;
               }
            } else {
               // animDelay 0 records the plain target command. Other commands store 1 (skill), 2
               // (playerMagicList entry) and 3 (failed escape).
               unit.animDelay = 0;
               // When the current unit is last in unitOrder, every standing unit has a command,
               // and the turn is handed to advanceTurn.
               if (GameCanvas.instance.gameScene.battle.currentOrderIndex >= GameCanvas.instance.gameScene.battle.unitOrder.length - 1) {
                  GameCanvas.instance.gameScene.battle.advanceTurn();
               } else {
                  ++GameCanvas.instance.gameScene.battle.currentOrderIndex;
                  GameCanvas.instance.gameScene.battle.activeUnit = GameCanvas.instance.gameScene.battle.unitOrder[GameCanvas.instance.gameScene.battle.currentOrderIndex];
                  // A unit with stats[3] at or below zero is skipped. The scan then looks only
                  // forward for the next unit with stats[3] above zero. For example, with order
                  // [2,0,1] and unit 0 down, confirming for unit 2 moves straight to unit 1.
                  if (GameCanvas.instance.gameScene.battle.units[GameCanvas.instance.gameScene.battle.activeUnit].stats[3] <= 0) {
                     boolean found = false;

                     for(int j = GameCanvas.instance.gameScene.battle.currentOrderIndex + 1; j < GameCanvas.instance.gameScene.battle.unitOrder.length; j++) {
                        if (GameCanvas.instance.gameScene.battle.units[GameCanvas.instance.gameScene.battle.unitOrder[j]].stats[3] > 0) {
                           GameCanvas.instance.gameScene.battle.currentOrderIndex = (byte)j;
                           GameCanvas.instance.gameScene.battle.activeUnit = GameCanvas.instance.gameScene.battle.unitOrder[GameCanvas.instance.gameScene.battle.currentOrderIndex];
                           found = true;
                           break;
                        }
                     }

                     // If no later unit is standing, the turn resolves right away. Otherwise the
                     // found unit starts at the top of the main menu.
                     if (found) {
                        GameCanvas.instance.gameScene.battle.subState = 0;
                        GameCanvas.instance.gameScene.battle.menuSelection = 0;
                     } else {
                        GameCanvas.instance.gameScene.battle.advanceTurn();
                     }
                  } else {
                     GameCanvas.instance.gameScene.battle.subState = 0;
                     GameCanvas.instance.gameScene.battle.menuSelection = 0;
                  }
               }
            }
         } else {
            if (GameCanvas.instance.gameScene.battle.subState == 2) {
               // inputLocked is cleared on any key while the skill list is open, before the key
               // itself is handled.
               GameCanvas.instance.gameScene.battle.inputLocked = false;
               Role unit;
               // buffs holds the unit's skill ids, and the list is shown as a grid skillColumns
               // wide. With buffs null, only the cancel check below does anything.
               if ((unit = GameCanvas.instance.gameScene.battle.units[GameCanvas.instance.gameScene.battle.unitOrder[GameCanvas.instance.gameScene.battle.currentOrderIndex]]).buffs != null) {
                  if (action != 8 && action != KeyCodes.CONFIRM) {
                     if (action == 1) {
                        // Moving back a row from the first row clamps to entry 0 instead of
                        // wrapping.
                        if (GameCanvas.instance.gameScene.battle.selectedSkill - GameCanvas.instance.gameScene.battle.skillColumns >= 0) {
                           GameCanvas.instance.gameScene.battle.selectedSkill -= GameCanvas.instance.gameScene.battle.skillColumns;
                        } else {
                           GameCanvas.instance.gameScene.battle.selectedSkill = 0;
                        }

                        unit.animStep = GameCanvas.instance.gameScene.battle.selectedSkill;
                     } else if (action == 6) {
                        // Moving forward a row clamps to the last skill. For example, with 7
                        // skills and 3 columns, entry 5 would go to 8, past 6, so it lands on 6.
                        if (GameCanvas.instance.gameScene.battle.selectedSkill + GameCanvas.instance.gameScene.battle.skillColumns <= unit.buffs.length - 1) {
                           GameCanvas.instance.gameScene.battle.selectedSkill += GameCanvas.instance.gameScene.battle.skillColumns;
                        } else {
                           // animStep follows selectedSkill on every move. It is later used as the
                           // index of the confirmed skill.
                           GameCanvas.instance.gameScene.battle.selectedSkill = (byte)(unit.buffs.length - 1);
                        }

                        unit.animStep = GameCanvas.instance.gameScene.battle.selectedSkill;
                     } else if (action == 2) {
                        // Sideways steps wrap. Stepping back from entry 0 lands on the last skill.
                        if (GameCanvas.instance.gameScene.battle.selectedSkill <= 0) {
                           GameCanvas.instance.gameScene.battle.selectedSkill = (byte)(unit.buffs.length - 1);
                        } else {
                           --GameCanvas.instance.gameScene.battle.selectedSkill;
                        }

                        unit.animStep = GameCanvas.instance.gameScene.battle.selectedSkill;
                     } else if (action == 5) {
                        // Stepping forward from the last skill wraps to entry 0.
                        if (GameCanvas.instance.gameScene.battle.selectedSkill >= unit.buffs.length - 1) {
                           GameCanvas.instance.gameScene.battle.selectedSkill = 0;
                        } else {
                           ++GameCanvas.instance.gameScene.battle.selectedSkill;
                        }

                        unit.animStep = GameCanvas.instance.gameScene.battle.selectedSkill;
                     }
                  } else {
                     byte skillId;
                     boolean usable;
                     // Skill ids are 1-based, so each Skill table is indexed with the id minus 1.
                     // Skills 21 and 22 cost HP instead of MP.
                     if ((skillId = unit.buffs[GameCanvas.instance.gameScene.battle.selectedSkill]) == 22 || skillId == 21) {
                        // The HP cost is the percentage in mpCosts[id-1][0] applied to getMaxHp().
                        // For example, 20 and 150 give 30, and stats[3] must be above 30, so the
                        // unit keeps at least 1 HP after paying.
                        usable = unit.stats[3] > (short)(Skill.mpCosts[skillId - 1][0] * unit.getMaxHp() / 100);
                        if (!usable) {
                           GameCanvas.instance.gameScene.showMessage("HP不够", (short)30, GameData.screenHeight / 2);
                        }
                     } else if (skillId == 24) {
                        // Skill 24 needs at least half of getMaxHp() in stats[3] and at least half
                        // of getMaxMp() in stats[5]. For example, 150 and 40 require 75 and 20.
                        usable = unit.stats[3] >= unit.getMaxHp() / 2 && unit.stats[5] >= unit.getMaxMp() / 2;
                        if (!usable) {
                           GameCanvas.instance.gameScene.showMessage("HP,MP不够", (short)30, GameData.screenHeight / 2);
                        }
                     } else {
                        // inventory runs parallel to buffs, so the same selectedSkill index gives
                        // the skill's baseCost. Skill 12 alone has its cost worked out by
                        // Skill.calcMpCost.
                        int mpCost = unit.inventory[GameCanvas.instance.gameScene.battle.selectedSkill].baseCost;
                        if (skillId == 12) {
                           mpCost = Skill.calcMpCost(unit, unit.inventory[GameCanvas.instance.gameScene.battle.selectedSkill]);
                        }

                        // stats[5] must cover the cost and also be above zero, so even a skill
                        // costing 0 is refused when MP is empty.
                        usable = unit.stats[5] >= mpCost && unit.stats[5] > 0;
                        if (!usable) {
                           GameCanvas.instance.gameScene.showMessage("MP不够", (short)30, GameData.screenHeight / 2);
                        }
                     }

                     // An unusable skill leaves the list open with only the message shown.
                     if (usable) {
                        unit.animStep = GameCanvas.instance.gameScene.battle.selectedSkill;
                        // Type 2 aims at enemies using the plus-10 encoding. Range 1 starts on the
                        // first standing enemy, the same way the attack entry does.
                        if (Skill.types[unit.buffs[unit.animStep] - 1] == 2) {
                           if (Skill.ranges[unit.buffs[unit.animStep] - 1] == 1) {
                              unit.spawnPos = new byte[1];
                              unit.spawnPos[0] = 10;

                              while(GameCanvas.instance.gameScene.battle.enemyStats[unit.spawnPos[0] - 10][0] <= 0 && unit.spawnPos[0] - 10 < GameCanvas.instance.gameScene.battle.enemyCount - 1) {
                                 ++unit.spawnPos[0];
                              }
                           } else {
                              // Any other range aims at every id from getAliveEnemyIds at once,
                              // and the cursor keys on the next screen do not move it.
                              unit.spawnPos = GameCanvas.instance.gameScene.battle.getAliveEnemyIds();
                           }

                           GameCanvas.instance.gameScene.battle.subState = 3;
                        } else if (Skill.types[unit.buffs[unit.animStep] - 1] == 1) {
                           if (Skill.ranges[unit.buffs[unit.animStep] - 1] == 1) {
                              unit.spawnPos = new byte[1];
                              unit.spawnPos[0] = GameCanvas.instance.gameScene.battle.unitOrder[GameCanvas.instance.gameScene.battle.currentOrderIndex];
                           } else if (Skill.ranges[unit.buffs[unit.animStep] - 1] == 3) {
                              unit.spawnPos = new byte[1];
                              unit.spawnPos[0] = GameCanvas.instance.gameScene.battle.unitOrder[GameCanvas.instance.gameScene.battle.currentOrderIndex];
                           } else {
                              // Any other range lists every unit index, fallen ones included.
                              unit.spawnPos = new byte[GameCanvas.instance.gameScene.battle.units.length];

                              for(int i = 0; i < GameCanvas.instance.gameScene.battle.units.length; ++i) {
                                 unit.spawnPos[i] = (byte)i;
                              }
                           }

                           // Only skill types 1 and 2 move on to the target screen. For any other
                           // type, confirm leaves the list open.
                           GameCanvas.instance.gameScene.battle.subState = 3;
                        }
                     }
                  }
               }

               // Cancel is checked outside the buffs test, so a unit with no skills can still
               // leave the list. The cursor is then reset to the first skill.
               if (action == KeyCodes.CANCEL) {
                  GameCanvas.instance.gameScene.battle.subState = 0;
                  GameCanvas.instance.gameScene.battle.selectedSkill = 0;
               }

               // The shared text scroll rewinds after every key in the skill list, so the
               // description of a newly highlighted skill starts at its beginning.
               TextUtil.scrollOffset = 0;
               TextUtil.scrollIndex = 0;
               return;
            }

            if (GameCanvas.instance.gameScene.battle.subState == 3) {
               // Skill-target screen. The cursor moves only for range 1 skills, so range 3 stays
               // on the caster and multi-target lists stay fixed.
               Role unit = GameCanvas.instance.gameScene.battle.units[GameCanvas.instance.gameScene.battle.unitOrder[GameCanvas.instance.gameScene.battle.currentOrderIndex]];
               if (unit.buffs != null) {
                  if (action != 8 && action != KeyCodes.CONFIRM) {
                     if (action == 1) {
                        // Range is read through animStep and type through selectedSkill. The two
                        // are equal, because animStep was set from selectedSkill when the skill
                        // was confirmed.
                        if (Skill.ranges[unit.buffs[unit.animStep] - 1] == 1) {
                           if (Skill.types[unit.buffs[GameCanvas.instance.gameScene.battle.selectedSkill] - 1] == 2) {
                              if (unit.spawnPos[0] > 10) {
                                 --unit.spawnPos[0];

                                 while(GameCanvas.instance.gameScene.battle.enemyStats[unit.spawnPos[0] - 10][0] <= 0 && unit.spawnPos[0] - 10 > 0) {
                                    --unit.spawnPos[0];
                                 }
                              }
                           } else if (Skill.types[unit.buffs[GameCanvas.instance.gameScene.battle.selectedSkill] - 1] == 1 && unit.spawnPos[0] > 0) {
                              --unit.spawnPos[0];
                           }
                        }
                     } else if (action == 6) {
                        if (Skill.ranges[unit.buffs[unit.animStep] - 1] == 1) {
                           if (Skill.types[unit.buffs[GameCanvas.instance.gameScene.battle.selectedSkill] - 1] == 2) {
                              if (unit.spawnPos[0] - 10 < GameCanvas.instance.gameScene.battle.enemyCount - 1) {
                                 ++unit.spawnPos[0];

                                 while(GameCanvas.instance.gameScene.battle.enemyStats[unit.spawnPos[0] - 10][0] <= 0 && unit.spawnPos[0] - 10 < GameCanvas.instance.gameScene.battle.enemyCount - 1) {
                                    ++unit.spawnPos[0];
                                 }
                              }
                           } else if (Skill.types[unit.buffs[GameCanvas.instance.gameScene.battle.selectedSkill] - 1] == 1 && unit.spawnPos[0] < GameCanvas.instance.gameScene.battle.units.length - 1) {
                              ++unit.spawnPos[0];
                           }
                        }
                     }
                  } else {
                     // animDelay 1 records a skill command. The move to the next standing unit is
                     // the same as on the attack-target screen.
                     unit.animDelay = 1;
                     if (GameCanvas.instance.gameScene.battle.currentOrderIndex >= GameCanvas.instance.gameScene.battle.unitOrder.length - 1) {
                        GameCanvas.instance.gameScene.battle.advanceTurn();
                     } else {
                        ++GameCanvas.instance.gameScene.battle.currentOrderIndex;
                        GameCanvas.instance.gameScene.battle.activeUnit = GameCanvas.instance.gameScene.battle.unitOrder[GameCanvas.instance.gameScene.battle.currentOrderIndex];
                        if (GameCanvas.instance.gameScene.battle.units[GameCanvas.instance.gameScene.battle.activeUnit].stats[3] <= 0) {
                           boolean found = false;

                           for(int j = GameCanvas.instance.gameScene.battle.currentOrderIndex + 1; j < GameCanvas.instance.gameScene.battle.unitOrder.length; j++) {
                              if (GameCanvas.instance.gameScene.battle.units[GameCanvas.instance.gameScene.battle.unitOrder[j]].stats[3] > 0) {
                                 GameCanvas.instance.gameScene.battle.currentOrderIndex = (byte)j;
                                 GameCanvas.instance.gameScene.battle.activeUnit = GameCanvas.instance.gameScene.battle.unitOrder[GameCanvas.instance.gameScene.battle.currentOrderIndex];
                                 found = true;
                                 break;
                              }
                           }

                           if (found) {
                              GameCanvas.instance.gameScene.battle.subState = 0;
                              GameCanvas.instance.gameScene.battle.menuSelection = 0;
                           } else {
                              GameCanvas.instance.gameScene.battle.advanceTurn();
                           }
                        } else {
                           GameCanvas.instance.gameScene.battle.subState = 0;
                           GameCanvas.instance.gameScene.battle.menuSelection = 0;
                        }
                     }
                  }
               }

               // Cancel returns to the skill list with spawnPos unchanged. Confirming the skill
               // again rebuilds the targets.
               if (action == KeyCodes.CANCEL) {
                  GameCanvas.instance.gameScene.battle.subState = 2;
               }

               return;
            }

            if (GameCanvas.instance.gameScene.battle.subState == 4) {
               // List screen for playerMagicList. Each row holds a 1-based id in column 0 and a
               // count in column 1, and the grid is magicColumns wide.
               Role unit = GameCanvas.instance.gameScene.battle.units[GameCanvas.instance.gameScene.battle.unitOrder[GameCanvas.instance.gameScene.battle.currentOrderIndex]];
               if (GameCanvas.instance.gameScene.battle.playerMagicList != null) {
                  if (action != 8 && action != KeyCodes.CONFIRM) {
                     if (action == 1) {
                        // Row moves clamp like the skill grid. For example, with 5 entries and 2
                        // columns, entry 3 moving forward would reach 5, so it lands on 4.
                        if (GameCanvas.instance.gameScene.battle.selectedItem - GameCanvas.instance.gameScene.battle.magicColumns >= 0) {
                           GameCanvas.instance.gameScene.battle.selectedItem -= GameCanvas.instance.gameScene.battle.magicColumns;
                        } else {
                           GameCanvas.instance.gameScene.battle.selectedItem = 0;
                        }
                     } else if (action == 6) {
                        if (GameCanvas.instance.gameScene.battle.selectedItem + GameCanvas.instance.gameScene.battle.magicColumns <= GameCanvas.instance.gameScene.battle.playerMagicList.length - 1) {
                           GameCanvas.instance.gameScene.battle.selectedItem += GameCanvas.instance.gameScene.battle.magicColumns;
                        } else {
                           GameCanvas.instance.gameScene.battle.selectedItem = (byte)(GameCanvas.instance.gameScene.battle.playerMagicList.length - 1);
                        }
                     } else if (action == 2) {
                        // Sideways steps wrap around both ends of the list.
                        if (GameCanvas.instance.gameScene.battle.selectedItem <= 0) {
                           GameCanvas.instance.gameScene.battle.selectedItem = (byte)(GameCanvas.instance.gameScene.battle.playerMagicList.length - 1);
                        } else {
                           --GameCanvas.instance.gameScene.battle.selectedItem;
                        }
                     } else if (action == 5) {
                        if (GameCanvas.instance.gameScene.battle.selectedItem >= GameCanvas.instance.gameScene.battle.playerMagicList.length - 1) {
                           GameCanvas.instance.gameScene.battle.selectedItem = 0;
                        } else {
                           ++GameCanvas.instance.gameScene.battle.selectedItem;
                        }
                     }
                  } else if (GameCanvas.instance.gameScene.battle.playerMagicList[GameCanvas.instance.gameScene.battle.selectedItem][1] > 0) {
                     // chosenItem holds the position in playerMagicList, not the item id.
                     unit.chosenItem = GameCanvas.instance.gameScene.battle.selectedItem;
                     // Only entries with a count above zero can be confirmed. An itemRange of 1
                     // starts on the choosing unit, and any other range lists every unit index.
                     if (GameData.itemRange[GameCanvas.instance.gameScene.battle.playerMagicList[GameCanvas.instance.gameScene.battle.selectedItem][0] - 1] == 1) {
                        unit.spawnPos = new byte[1];
                        unit.spawnPos[0] = GameCanvas.instance.gameScene.battle.unitOrder[GameCanvas.instance.gameScene.battle.currentOrderIndex];
                     } else {
                        unit.spawnPos = new byte[GameCanvas.instance.gameScene.battle.units.length];

                        for(int i = 0; i < GameCanvas.instance.gameScene.battle.units.length; ++i) {
                           unit.spawnPos[i] = (byte)i;
                        }
                     }

                     // Moves on to the party-target screen. The entry is not used up here.
                     GameCanvas.instance.gameScene.battle.subState = 5;
                  }
               }

               // Cancel returns to the main menu, whether or not playerMagicList exists.
               if (action == KeyCodes.CANCEL) {
                  GameCanvas.instance.gameScene.battle.subState = 0;
               }

               // The shared text scroll rewinds after every key on this screen, as it does in the
               // skill list.
               TextUtil.scrollOffset = 0;
               TextUtil.scrollIndex = 0;
               return;
            }

            if (GameCanvas.instance.gameScene.battle.subState == 5) {
               // Party-target screen for a chosen entry of playerMagicList.
               Role unit = GameCanvas.instance.gameScene.battle.units[GameCanvas.instance.gameScene.battle.unitOrder[GameCanvas.instance.gameScene.battle.currentOrderIndex]];
               if (GameCanvas.instance.gameScene.battle.playerMagicList != null) {
                  if (action == 8 || action == KeyCodes.CONFIRM) {
                     // animDelay 2 records this command. The move to the next standing unit is the
                     // same as on the other target screens.
                     unit.animDelay = 2;
                     if (GameCanvas.instance.gameScene.battle.currentOrderIndex >= GameCanvas.instance.gameScene.battle.unitOrder.length - 1) {
                        GameCanvas.instance.gameScene.battle.advanceTurn();
                     } else {
                        ++GameCanvas.instance.gameScene.battle.currentOrderIndex;
                        GameCanvas.instance.gameScene.battle.activeUnit = GameCanvas.instance.gameScene.battle.unitOrder[GameCanvas.instance.gameScene.battle.currentOrderIndex];
                        if (GameCanvas.instance.gameScene.battle.units[GameCanvas.instance.gameScene.battle.activeUnit].stats[3] <= 0) {
                           boolean found = false;

                           for(int j = GameCanvas.instance.gameScene.battle.currentOrderIndex + 1; j < GameCanvas.instance.gameScene.battle.unitOrder.length; j++) {
                              if (GameCanvas.instance.gameScene.battle.units[GameCanvas.instance.gameScene.battle.unitOrder[j]].stats[3] > 0) {
                                 GameCanvas.instance.gameScene.battle.currentOrderIndex = (byte)j;
                                 GameCanvas.instance.gameScene.battle.activeUnit = GameCanvas.instance.gameScene.battle.unitOrder[GameCanvas.instance.gameScene.battle.currentOrderIndex];
                                 found = true;
                                 break;
                              }
                           }

                           if (found) {
                              GameCanvas.instance.gameScene.battle.subState = 0;
                              GameCanvas.instance.gameScene.battle.menuSelection = 0;
                           } else {
                              GameCanvas.instance.gameScene.battle.advanceTurn();
                           }
                        } else {
                           GameCanvas.instance.gameScene.battle.subState = 0;
                           GameCanvas.instance.gameScene.battle.menuSelection = 0;
                        }
                     }
                  }

                  // Only a single-target entry moves its cursor, and it wraps over all units,
                  // fallen ones included. For example, with 4 units, moving back from 0 lands on
                  // 3.
                  if (action == 1) {
                     if (GameData.itemRange[GameCanvas.instance.gameScene.battle.playerMagicList[GameCanvas.instance.gameScene.battle.selectedItem][0] - 1] == 1) {
                        if (unit.spawnPos[0] > 0) {
                           --unit.spawnPos[0];
                        } else {
                           unit.spawnPos[0] = (byte)(GameCanvas.instance.gameScene.battle.units.length - 1);
                        }
                     }
                  } else if (action == 6) {
                     if (GameData.itemRange[GameCanvas.instance.gameScene.battle.playerMagicList[GameCanvas.instance.gameScene.battle.selectedItem][0] - 1] == 1) {
                        if (unit.spawnPos[0] < GameCanvas.instance.gameScene.battle.units.length - 1) {
                           ++unit.spawnPos[0];
                        } else {
                           // Moving forward from the last unit wraps to unit 0.
                           unit.spawnPos[0] = 0;
                        }
                     }
                  } else if (action == KeyCodes.CANCEL) {
                     // Cancel returns to the list with selectedItem kept.
                     GameCanvas.instance.gameScene.battle.subState = 4;
                  }
               }

               return;
            }
         }
      } else {
         // In battle states 2 and 3, any key ends auto mode and resets the menu cursor.
         if (GameCanvas.instance.gameScene.battle.battleState == 2 || GameCanvas.instance.gameScene.battle.battleState == 3) {
            GameCanvas.instance.gameScene.battle.autoMode = false;
            GameCanvas.instance.gameScene.battle.menuSelection = 0;
            return;
         }

         // battleState 4 pages through messageLines. messageIndex picks the entry, and scrollLine
         // is the page within it, counted up to pageCount.
         if (GameCanvas.instance.gameScene.battle.battleState == 4) {
            if (action != 8 && action != KeyCodes.CONFIRM) {
               return;
            }

            // battleResult is set on every confirm, even when only a page is turned.
            GameCanvas.instance.gameScene.battleResult = 2;
            // The battle ends only on the last page of the last entry (messagePage-1). The scene
            // then fades in or resumes its music before the event script moves on.
            if (GameCanvas.instance.gameScene.battle.messageIndex == GameCanvas.instance.gameScene.battle.messagePage - 1 && GameCanvas.instance.gameScene.battle.scrollLine == GameCanvas.instance.gameScene.battle.pageCount - 1) {
               GameCanvas.instance.gameScene.endBattle();
               if (GameMIDlet.self.unloadBeforeBattle) {
                  GameCanvas.instance.gameScene.beginFadeIn();
               } else {
                  GameCanvas.instance.gameScene.playSceneMusic();
               }

               GameCanvas.instance.gameScene.advanceEventStep(0);
            } else if (GameCanvas.instance.gameScene.battle.scrollLine == GameCanvas.instance.gameScene.battle.pageCount - 1) {
               // On the last page of an entry, the next entry is opened at its first page.
               ++GameCanvas.instance.gameScene.battle.messageIndex;
               if (GameCanvas.instance.gameScene.battle.messageIndex < GameCanvas.instance.gameScene.battle.messageLines.length && GameCanvas.instance.gameScene.battle.messageLines[GameCanvas.instance.gameScene.battle.messageIndex] != null) {
                  // pageCount is the line count divided by linesPerPage, rounded up. For example,
                  // 7 lines at 3 per page give 2, plus 1 for the remainder, so 3 pages. A missing
                  // or null entry keeps the previous pageCount.
                  GameCanvas.instance.gameScene.battle.pageCount = GameCanvas.instance.gameScene.battle.messageLines[GameCanvas.instance.gameScene.battle.messageIndex].length / GameCanvas.instance.gameScene.battle.linesPerPage;
                  if (GameCanvas.instance.gameScene.battle.messageLines[GameCanvas.instance.gameScene.battle.messageIndex].length % GameCanvas.instance.gameScene.battle.linesPerPage != 0) {
                     ++GameCanvas.instance.gameScene.battle.pageCount;
                  }
               }

               GameCanvas.instance.gameScene.battle.scrollLine = 0;
            } else {
               // Otherwise the same entry moves to its next page.
               ++GameCanvas.instance.gameScene.battle.scrollLine;
            }
         } else if (GameCanvas.instance.gameScene.battle.battleState == 5) {
            if (action != 8 && action != KeyCodes.CONFIRM) {
               return;
            }

            // The result paging and scene switch run under the GameCanvas.instance lock, so they do
            // not interleave with other blocks synchronized on the same object.
            synchronized(GameCanvas.instance) {
               // battleResult is reset to 0 on every confirm on this screen, before the paging
               // check.
               GameCanvas.instance.gameScene.battleResult = 0;
               // Each confirm shows the next result entry. After the last entry, or when there is
               // none, a scripted battle ends and its script goes on, and otherwise the game-over
               // ending (story 1, then the cover) begins.
               if (GameCanvas.instance.gameScene.battle.resultText != null && GameCanvas.instance.gameScene.battle.resultIndex < GameCanvas.instance.gameScene.battle.resultText.length - 1) {
                  ++GameCanvas.instance.gameScene.battle.resultIndex;
               } else {
                  if (!GameCanvas.instance.gameScene.battle.scriptedBattle) {
                     // endingType and endingVariant are both set to 1, and loadStory runs before
                     // the scene switches to state 3.
                     GameCanvas.instance.gameScene.endingType = 1;
                     GameCanvas.instance.gameScene.loadStory();
                     GameCanvas.instance.gameScene.state = 3;
                     GameCanvas.instance.gameScene.endingVariant = 1;
                  } else {
                     GameCanvas.instance.gameScene.endBattle();
                     if (GameMIDlet.self.unloadBeforeBattle) {
                        GameCanvas.instance.gameScene.beginFadeIn();
                     } else {
                        GameCanvas.instance.gameScene.playSceneMusic();
                     }
                  }

                  // advanceEventStep(0) runs after either branch, once the last result entry is
                  // passed.
                  GameCanvas.instance.gameScene.advanceEventStep(0);
               }
            }
         } else if (GameCanvas.instance.gameScene.battle.battleState == 6) {
            // State 6 is a choice after defeat. Confirm opens the service shop at its state 5 and
            // moves the game scene to subState 8, while cancel goes to the defeat screen.
            if (action == 8 || action == KeyCodes.CONFIRM) {
               // A new ServiceShopScreen is created on each confirm, and all three touch button
               // modes are reset for it.
               GameCanvas.instance.gameScene.smsPanel = new ServiceShopScreen();
               GameCanvas.instance.gameScene.smsPanel.state = 5;
               GameCanvas.instance.gameScene.subState = 8;
               TouchButtons.setButtonMode(0);
               TouchButtons.setButtonMode(1);
               TouchButtons.setButtonMode(2);
               return;
            }

            if (action == KeyCodes.CANCEL) {
               // showDefeat handles the defeat screen. No state is changed here first.
               GameCanvas.instance.gameScene.battle.showDefeat();
               return;
            }
         } else if (GameCanvas.instance.gameScene.battle.battleState == 7) {
            if (action == 8 || action == KeyCodes.CONFIRM) {
               // Confirm revives the party and then uses up one entry from the item list.
               if (GameCanvas.instance.gameScene.battle != null) {
                  for(int i = 0; i < GameCanvas.instance.gameScene.battle.units.length; ++i) {
                     // Revive refills stats[3] from getMaxHp() and stats[5] from getMaxMp() for
                     // every unit, then restarts command input from a fresh turn.
                     GameCanvas.instance.gameScene.battle.units[i].stats[3] = GameCanvas.instance.gameScene.battle.units[i].getMaxHp();
                     GameCanvas.instance.gameScene.battle.units[i].stats[5] = GameCanvas.instance.gameScene.battle.units[i].getMaxMp();
                  }

                  // resetTurn runs before battleState returns to 1, so command input restarts at
                  // the beginning of unitOrder.
                  GameCanvas.instance.gameScene.battle.resetTurn();
                  GameCanvas.instance.gameScene.battle.battleState = 1;

                  // itemList rows hold a 1-based id in column 0. The first row whose name in
                  // itemNames matches "天使之羽" loses one unit, and the scan stops there. If no row
                  // matches, the revive still stands.
                  for(int i = 0; i < GameData.itemList.length; ++i) {
                     if (GameData.itemNames[GameData.itemList[i][0] - 1].equals("天使之羽")) {
                        GameData.removeItem(GameData.itemList[i][0], 1);
                        break;
                     }
                  }

                  return;
               }
            } else if (action == KeyCodes.CANCEL) {
               // Cancel here also goes to showDefeat, the same as cancel in state 6.
               GameCanvas.instance.gameScene.battle.showDefeat();
               return;
            }
         }
      }

   }
}
