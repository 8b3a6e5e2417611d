import java.util.Random;

public final class BattleKeyHandler {
   public static void handleKeyAction(int keyCode) {
      int action = KeyCodes.toAction(keyCode);
      // Input is ignored unless the scene is in battle state 4 with battle mode 1.
      if (KVMU.self.gameScene.state != 4 || KVMU.self.gameScene.battleScene.mode != 1) {
         return;
      }

      if (KVMU.self.gameScene.battleScene.battleState == 1) {
         if (KVMU.self.gameScene.battleScene.subState == 0) {
            // The acting unit is always looked up through unitOrder, so currentOrderIndex is a
            // turn position, not a unit index.
            BattleUnit unit = KVMU.self.gameScene.battleScene.units[KVMU.self.gameScene.battleScene.unitOrder[KVMU.self.gameScene.battleScene.currentOrderIndex]];
            // Action 8 is accepted as confirm alongside KeyCodes.CONFIRM in every state.
            if (action == 8 || action == KeyCodes.CONFIRM) {
               if (KVMU.self.gameScene.battleScene.menuSelection == 0) {
                  // Enemy targets are stored as enemy index plus 10, and party targets as the
                  // plain unit index. A null target, a multi-target array, or a value below 10
                  // left over from an earlier party-targeted command is reset to the first enemy.
                  if (unit.spawnPos == null || unit.spawnPos.length > 1) {
                     unit.spawnPos = new byte[1];
                     unit.spawnPos[0] = 10;
                  }

                  if (unit.spawnPos[0] < 10) {
                     unit.spawnPos[0] = 10;

                     // Skips enemies whose enemyStats[..][0] is at or below zero, but never passes
                     // the last enemy. If every later enemy is down, the cursor stops on the last
                     // one even when it is down too.
                     while(KVMU.self.gameScene.battleScene.enemyStats[unit.spawnPos[0] - 10][0] <= 0 && unit.spawnPos[0] - 10 < KVMU.self.gameScene.battleScene.enemyCount - 1) {
                        ++unit.spawnPos[0];
                     }
                  }

                  KVMU.self.gameScene.battleScene.subState = 1;
                  TouchButtons.setButtonMode(1);
                  TouchButtons.setButtonMode(2);
               } else if (KVMU.self.gameScene.battleScene.menuSelection == 1) {
                  KVMU.self.gameScene.battleScene.selectedSkill = 0;
                  KVMU.self.gameScene.battleScene.units[KVMU.self.gameScene.battleScene.activeUnit].animStep = 0;
                  KVMU.self.gameScene.battleScene.subState = 2;
                  TouchButtons.setButtonMode(1);
                  TouchButtons.setButtonMode(2);
               } else if (KVMU.self.gameScene.battleScene.menuSelection == 2) {
                  KVMU.self.gameScene.battleScene.subState = 4;
                  TouchButtons.setButtonMode(1);
                  TouchButtons.setButtonMode(2);
               } else if (KVMU.self.gameScene.battleScene.menuSelection == 3) {
                  boolean escaped = false;
                  String failText = null;
                  // In auto battle, escaping always fails and the fail text is set to 逃跑无效, with
                  // no roll.
                  if (KVMU.self.gameScene.battleScene.autoBattle) {
                     escaped = false;
                     failText = "逃跑无效";
                  } else {
                     int partyLuck = 0;
                     int enemyLuck = 0;

                     for(int i = 0; i < KVMU.self.gameScene.battleScene.units.length; ++i) {
                        partyLuck += KVMU.self.gameScene.battleScene.units[i].getLuck();
                     }

                     // Integer averages are used, so party luck values 10, 11 and 13 average to 34
                     // / 3 = 11. A tie goes to the party and gives the higher chance.
                     partyLuck /= KVMU.self.gameScene.battleScene.units.length;

                     for(int i = 0; KVMU.self.gameScene.battleScene.enemyStats != null && i < KVMU.self.gameScene.battleScene.enemyStats.length; ++i) {
                        enemyLuck += KVMU.self.gameScene.battleScene.enemyStats[i][6];
                     }

                     // Each enemy's luck is column 6 of its enemyStats row.
                     enemyLuck /= KVMU.self.gameScene.battleScene.enemyStats.length;
                     int chance;
                     if (partyLuck >= enemyLuck) {
                        chance = 66;
                     } else {
                        chance = 33;
                     }

                     Random random;
                     (random = new Random()).setSeed(System.currentTimeMillis());
                     // roll in the range 0..100
                     int roll = Math.abs(random.nextInt()) / 21474836;
                     escaped = roll <= chance && !KVMU.self.gameScene.battleScene.autoBattle;
                     if (!escaped) {
                        failText = "逃跑失败";
                     }
                  }

                  if (escaped) {
                     // nextScene 1 is set before prepareScene, which reads it. unloadBeforeBattle
                     // picks the loading variant of the scene start.
                     KVMU.self.gameScene.nextScene = 1;
                     KVMU.self.gameScene.prepareScene();
                     if (GameMIDlet.self.unloadBeforeBattle) {
                        KVMU.self.gameScene.startBattleWithLoad();
                     } else {
                        KVMU.self.gameScene.startBattle();
                     }
                  } else {
                     unit.animDelay = 3;
                     KVMU.self.gameScene.battleScene.toastText = failText;
                     KVMU.self.gameScene.battleScene.toastTimer = 20;
                     KVMU.self.gameScene.battleScene.showToast = true;
                     // A failed escape ends the whole turn at once, not just this unit's input.
                     // Units later in unitOrder get no command this round.
                     KVMU.self.gameScene.battleScene.advanceTurn();
                  }
               } else if (KVMU.self.gameScene.battleScene.menuSelection == 4) {
                  // Menu entry 4 flags the battle as lost with a restart requested, clears every
                  // unit's pending command, and resolves the turn immediately.
                  KVMU.self.gameScene.battleScene.playerDefeated = true;
                  KVMU.self.gameScene.battleScene.restartBattle = true;

                  for(int i = 0; i < KVMU.self.gameScene.battleScene.units.length; ++i) {
                     KVMU.self.gameScene.battleScene.units[i].animDelay = 0;
                  }

                  KVMU.self.gameScene.battleScene.advanceTurn();
                  return;
               }
            } else if (action == 1) {
               // The main menu has five entries, 0..4, and wraps in both directions.
               if (KVMU.self.gameScene.battleScene.menuSelection > 0) {
                  --KVMU.self.gameScene.battleScene.menuSelection;
               } else {
                  KVMU.self.gameScene.battleScene.menuSelection = 4;
               }
            } else if (action == 6) {
               if (KVMU.self.gameScene.battleScene.menuSelection < 4) {
                  ++KVMU.self.gameScene.battleScene.menuSelection;
               } else {
                  KVMU.self.gameScene.battleScene.menuSelection = 0;
               }
            } else if (action == KeyCodes.CANCEL) {
               // Cancel on the main menu steps back to the previous unit in unitOrder, and that
               // unit's command is chosen again from the top entry.
               if (KVMU.self.gameScene.battleScene.currentOrderIndex > 0) {
                  --KVMU.self.gameScene.battleScene.currentOrderIndex;
                  KVMU.self.gameScene.battleScene.activeUnit = KVMU.self.gameScene.battleScene.unitOrder[KVMU.self.gameScene.battleScene.currentOrderIndex];
                  KVMU.self.gameScene.battleScene.menuSelection = 0;
                  if (KVMU.self.gameScene.battleScene.currentOrderIndex == 0) {
                     TouchButtons.setButtonMode(0);
                     TouchButtons.setButtonMode(1);
                  }
               } else {
                  TouchButtons.setButtonMode(0);
                  TouchButtons.setButtonMode(1);
               }

               // Resets the text scroller so the next description starts from its beginning.
               TextUtil.scrollOffset = 0;
               TextUtil.scrollIndex = 0;
            }

            return;
         }

         if (KVMU.self.gameScene.battleScene.subState == 1) {
            BattleUnit unit = KVMU.self.gameScene.battleScene.units[KVMU.self.gameScene.battleScene.unitOrder[KVMU.self.gameScene.battleScene.currentOrderIndex]];
            if (action != 8 && action != KeyCodes.CONFIRM) {
               if (action == 1) {
                  if (unit.spawnPos[0] > 10) {
                     --unit.spawnPos[0];

                     while(KVMU.self.gameScene.battleScene.enemyStats[unit.spawnPos[0] - 10][0] <= 0 && unit.spawnPos[0] - 10 > 0) {
                        --unit.spawnPos[0];
                     }
                  }
               } else if (action == 6) {
                  if (unit.spawnPos[0] - 10 < KVMU.self.gameScene.battleScene.enemyCount - 1) {
                     ++unit.spawnPos[0];

                     while(KVMU.self.gameScene.battleScene.enemyStats[unit.spawnPos[0] - 10][0] <= 0 && unit.spawnPos[0] - 10 < KVMU.self.gameScene.battleScene.enemyCount - 1) {
                        ++unit.spawnPos[0];
                     }
                  }
               } else if (action == KeyCodes.CANCEL) {
                  KVMU.self.gameScene.battleScene.subState = 0;
                  TextUtil.scrollOffset = 0;
                  TextUtil.scrollIndex = 0;
               }
            } else {
               // animDelay records which command the unit chose. It is 0 after an attack target, 1
               // after a skill, 2 after an item and 3 after a failed escape.
               unit.animDelay = 0;
               // This block moves to the next unit in unitOrder, skipping units whose stats[3] is
               // at or below zero. When no later unit can act, the turn is resolved with
               // advanceTurn. The same block appears after skill and item confirmation, and the
               // three copies must stay in step.
               if (KVMU.self.gameScene.battleScene.currentOrderIndex >= KVMU.self.gameScene.battleScene.unitOrder.length - 1) {
                  KVMU.self.gameScene.battleScene.advanceTurn();
               } else {
                  ++KVMU.self.gameScene.battleScene.currentOrderIndex;
                  KVMU.self.gameScene.battleScene.activeUnit = KVMU.self.gameScene.battleScene.unitOrder[KVMU.self.gameScene.battleScene.currentOrderIndex];
                  if (KVMU.self.gameScene.battleScene.units[KVMU.self.gameScene.battleScene.activeUnit].stats[3] <= 0) {
                     boolean found = false;

                     for(int j = KVMU.self.gameScene.battleScene.currentOrderIndex + 1; j < KVMU.self.gameScene.battleScene.unitOrder.length; j++) {
                        if (KVMU.self.gameScene.battleScene.units[KVMU.self.gameScene.battleScene.unitOrder[j]].stats[3] > 0) {
                           // currentOrderIndex is a byte field, so the int loop index needs the
                           // cast.
                           KVMU.self.gameScene.battleScene.currentOrderIndex = (byte)j;
                           KVMU.self.gameScene.battleScene.activeUnit = KVMU.self.gameScene.battleScene.unitOrder[KVMU.self.gameScene.battleScene.currentOrderIndex];
                           found = true;
                           break;
                        }
                     }

                     if (found) {
                        KVMU.self.gameScene.battleScene.subState = 0;
                        KVMU.self.gameScene.battleScene.menuSelection = 0;
                     } else {
                        KVMU.self.gameScene.battleScene.advanceTurn();
                     }
                  } else {
                     KVMU.self.gameScene.battleScene.subState = 0;
                     KVMU.self.gameScene.battleScene.menuSelection = 0;
                  }
               }
            }
         } else {
            if (KVMU.self.gameScene.battleScene.subState == 2) {
               // This is cleared on every key handled in the skill list, including cancel.
               KVMU.self.gameScene.battleScene.inputLocked = false;
               BattleUnit unit;
               if ((unit = KVMU.self.gameScene.battleScene.units[KVMU.self.gameScene.battleScene.unitOrder[KVMU.self.gameScene.battleScene.currentOrderIndex]]).buffs != null) {
                  if (action != 8 && action != KeyCodes.CONFIRM) {
                     if (action == 1) {
                        // The skill list is a grid skillColumns wide. Up and down move a whole row
                        // and clamp at the ends, while left and right step by one and wrap. With 3
                        // columns and 7 skills, down from 5 gives 8, which exceeds 6, so the
                        // selection clamps to 6.
                        if (KVMU.self.gameScene.battleScene.selectedSkill - KVMU.self.gameScene.battleScene.skillColumns >= 0) {
                           KVMU.self.gameScene.battleScene.selectedSkill -= KVMU.self.gameScene.battleScene.skillColumns;
                        } else {
                           KVMU.self.gameScene.battleScene.selectedSkill = 0;
                        }

                        // animStep mirrors selectedSkill, and later lookups such as
                        // buffs[animStep] depend on the two being equal.
                        unit.animStep = KVMU.self.gameScene.battleScene.selectedSkill;
                     } else if (action == 6) {
                        if (KVMU.self.gameScene.battleScene.selectedSkill + KVMU.self.gameScene.battleScene.skillColumns <= unit.buffs.length - 1) {
                           KVMU.self.gameScene.battleScene.selectedSkill += KVMU.self.gameScene.battleScene.skillColumns;
                        } else {
                           KVMU.self.gameScene.battleScene.selectedSkill = (byte)(unit.buffs.length - 1);
                        }

                        unit.animStep = KVMU.self.gameScene.battleScene.selectedSkill;
                     } else if (action == 2) {
                        if (KVMU.self.gameScene.battleScene.selectedSkill <= 0) {
                           KVMU.self.gameScene.battleScene.selectedSkill = (byte)(unit.buffs.length - 1);
                        } else {
                           --KVMU.self.gameScene.battleScene.selectedSkill;
                        }

                        unit.animStep = KVMU.self.gameScene.battleScene.selectedSkill;
                     } else if (action == 5) {
                        if (KVMU.self.gameScene.battleScene.selectedSkill >= unit.buffs.length - 1) {
                           KVMU.self.gameScene.battleScene.selectedSkill = 0;
                        } else {
                           ++KVMU.self.gameScene.battleScene.selectedSkill;
                        }

                        unit.animStep = KVMU.self.gameScene.battleScene.selectedSkill;
                     }
                  } else {
                     byte skillId;
                     boolean usable;
                     // Skills 21 and 22 cost a percentage of max HP instead of stats[5]. With
                     // mpCosts[id-1][0] of 20 and getMaxHp() of 150, the cost is 30, and stats[3]
                     // must be strictly above it so the skill cannot bring the unit to zero.
                     if ((skillId = unit.buffs[KVMU.self.gameScene.battleScene.selectedSkill]) == 22 || skillId == 21) {
                        usable = unit.stats[3] > (short)(Skill.mpCosts[skillId - 1][0] * unit.getMaxHp() / 100);
                        if (!usable) {
                           KVMU.self.gameScene.showMessage("HP不够", (short)30, GameData.screenHeight / 2);
                        }
                     } else if (skillId == 24) {
                        // Skill 24 needs at least half of getMaxHp() in stats[3] and at least half
                        // of getDodge() in stats[5]. For example, 150 and 40 require 75 and 20.
                        usable = unit.stats[3] >= unit.getMaxHp() / 2 && unit.stats[5] >= unit.getDodge() / 2;
                        if (!usable) {
                           KVMU.self.gameScene.showMessage("HP,MP不够", (short)30, GameData.screenHeight / 2);
                        }
                     } else {
                        int mpCost = unit.inventory[KVMU.self.gameScene.battleScene.selectedSkill].baseCost;
                        if (skillId == 12) {
                           mpCost = (short)Skill.calcMpCost(unit, unit.inventory[KVMU.self.gameScene.battleScene.selectedSkill]);
                        }

                        // Ordinary skills cost the inventory entry's baseCost, or Skill.calcMpCost
                        // for skill 12. The extra stats[5] > 0 test means a zero-cost skill still
                        // cannot be used with an empty stats[5].
                        usable = unit.stats[5] >= mpCost && unit.stats[5] > 0;
                        if (!usable) {
                           KVMU.self.gameScene.showMessage("MP不够", (short)30, GameData.screenHeight / 2);
                        }
                     }

                     if (usable) {
                        unit.animStep = KVMU.self.gameScene.battleScene.selectedSkill;
                        // Skill ids are 1-based, hence the -1 on every Skill table lookup. Type 2
                        // targets enemies and type 1 targets the party. Any other type leaves
                        // subState at 2, so confirming does nothing.
                        if (Skill.types[unit.buffs[unit.animStep] - 1] == 2) {
                           // Range 1 is a single enemy starting at the first one still standing.
                           // Any other range takes every id returned by getAliveEnemyIds.
                           if (Skill.ranges[unit.buffs[unit.animStep] - 1] == 1) {
                              unit.spawnPos = new byte[1];
                              unit.spawnPos[0] = 10;

                              while(KVMU.self.gameScene.battleScene.enemyStats[unit.spawnPos[0] - 10][0] <= 0 && unit.spawnPos[0] - 10 < KVMU.self.gameScene.battleScene.enemyCount - 1) {
                                 ++unit.spawnPos[0];
                              }
                           } else {
                              unit.spawnPos = KVMU.self.gameScene.battleScene.getAliveEnemyIds();
                           }

                           KVMU.self.gameScene.battleScene.subState = 3;
                        } else if (Skill.types[unit.buffs[unit.animStep] - 1] == 1) {
                           // Ranges 1 and 3 put the cursor on the acting unit itself. Any other
                           // range targets every party unit, stored as indices 0..length-1.
                           if (Skill.ranges[unit.buffs[unit.animStep] - 1] == 1) {
                              unit.spawnPos = new byte[1];
                              unit.spawnPos[0] = KVMU.self.gameScene.battleScene.unitOrder[KVMU.self.gameScene.battleScene.currentOrderIndex];
                           } else if (Skill.ranges[unit.buffs[unit.animStep] - 1] == 3) {
                              unit.spawnPos = new byte[1];
                              unit.spawnPos[0] = KVMU.self.gameScene.battleScene.unitOrder[KVMU.self.gameScene.battleScene.currentOrderIndex];
                           } else {
                              unit.spawnPos = new byte[KVMU.self.gameScene.battleScene.units.length];

                              for(int i = 0; i < KVMU.self.gameScene.battleScene.units.length; ++i) {
                                 unit.spawnPos[i] = (byte)i;
                              }
                           }

                           KVMU.self.gameScene.battleScene.subState = 3;
                        }
                     }
                  }
               }

               // Cancel is tested after the list handling because it matches none of the branches
               // above. It returns to the main menu and forgets the chosen skill.
               if (action == KeyCodes.CANCEL) {
                  KVMU.self.gameScene.battleScene.subState = 0;
                  KVMU.self.gameScene.battleScene.selectedSkill = 0;
               }

               TextUtil.scrollOffset = 0;
               TextUtil.scrollIndex = 0;
               return;
            }

            if (KVMU.self.gameScene.battleScene.subState == 3) {
               BattleUnit unit = KVMU.self.gameScene.battleScene.units[KVMU.self.gameScene.battleScene.unitOrder[KVMU.self.gameScene.battleScene.currentOrderIndex]];
               if (unit.buffs != null) {
                  if (action != 8 && action != KeyCodes.CONFIRM) {
                     if (action == 1) {
                        // Only single-target skills can move the cursor, and multi-target
                        // selections stay fixed. Enemy targets skip downed enemies and stop at
                        // either end. Party targets stop at either end without wrapping and
                        // without skipping downed units.
                        if (Skill.ranges[unit.buffs[unit.animStep] - 1] == 1) {
                           if (Skill.types[unit.buffs[KVMU.self.gameScene.battleScene.selectedSkill] - 1] == 2) {
                              if (unit.spawnPos[0] > 10) {
                                 --unit.spawnPos[0];

                                 while(KVMU.self.gameScene.battleScene.enemyStats[unit.spawnPos[0] - 10][0] <= 0 && unit.spawnPos[0] - 10 > 0) {
                                    --unit.spawnPos[0];
                                 }
                              }
                           } else if (Skill.types[unit.buffs[KVMU.self.gameScene.battleScene.selectedSkill] - 1] == 1 && unit.spawnPos[0] > 0) {
                              --unit.spawnPos[0];
                           }
                        }
                     } else if (action == 6) {
                        if (Skill.ranges[unit.buffs[unit.animStep] - 1] == 1) {
                           if (Skill.types[unit.buffs[KVMU.self.gameScene.battleScene.selectedSkill] - 1] == 2) {
                              if (unit.spawnPos[0] - 10 < KVMU.self.gameScene.battleScene.enemyCount - 1) {
                                 ++unit.spawnPos[0];

                                 while(KVMU.self.gameScene.battleScene.enemyStats[unit.spawnPos[0] - 10][0] <= 0 && unit.spawnPos[0] - 10 < KVMU.self.gameScene.battleScene.enemyCount - 1) {
                                    ++unit.spawnPos[0];
                                 }
                              }
                           } else if (Skill.types[unit.buffs[KVMU.self.gameScene.battleScene.selectedSkill] - 1] == 1 && unit.spawnPos[0] < KVMU.self.gameScene.battleScene.units.length - 1) {
                              ++unit.spawnPos[0];
                           }
                        }
                     }
                  } else {
                     unit.animDelay = 1;
                     if (KVMU.self.gameScene.battleScene.currentOrderIndex >= KVMU.self.gameScene.battleScene.unitOrder.length - 1) {
                        KVMU.self.gameScene.battleScene.advanceTurn();
                     } else {
                        ++KVMU.self.gameScene.battleScene.currentOrderIndex;
                        KVMU.self.gameScene.battleScene.activeUnit = KVMU.self.gameScene.battleScene.unitOrder[KVMU.self.gameScene.battleScene.currentOrderIndex];
                        if (KVMU.self.gameScene.battleScene.units[KVMU.self.gameScene.battleScene.activeUnit].stats[3] <= 0) {
                           boolean found = false;

                           for(int j = KVMU.self.gameScene.battleScene.currentOrderIndex + 1; j < KVMU.self.gameScene.battleScene.unitOrder.length; j++) {
                              if (KVMU.self.gameScene.battleScene.units[KVMU.self.gameScene.battleScene.unitOrder[j]].stats[3] > 0) {
                                 KVMU.self.gameScene.battleScene.currentOrderIndex = (byte)j;
                                 KVMU.self.gameScene.battleScene.activeUnit = KVMU.self.gameScene.battleScene.unitOrder[KVMU.self.gameScene.battleScene.currentOrderIndex];
                                 found = true;
                                 break;
                              }
                           }

                           if (found) {
                              KVMU.self.gameScene.battleScene.subState = 0;
                              KVMU.self.gameScene.battleScene.menuSelection = 0;
                           } else {
                              KVMU.self.gameScene.battleScene.advanceTurn();
                           }
                        } else {
                           KVMU.self.gameScene.battleScene.subState = 0;
                           KVMU.self.gameScene.battleScene.menuSelection = 0;
                        }
                     }
                  }
               }

               // Cancel goes back to the skill list and keeps selectedSkill, so the previous
               // choice stays highlighted.
               if (action == KeyCodes.CANCEL) {
                  KVMU.self.gameScene.battleScene.subState = 2;
               }

               return;
            }

            if (KVMU.self.gameScene.battleScene.subState == 4) {
               BattleUnit unit = KVMU.self.gameScene.battleScene.units[KVMU.self.gameScene.battleScene.unitOrder[KVMU.self.gameScene.battleScene.currentOrderIndex]];
               if (KVMU.self.gameScene.battleScene.playerMagicList != null) {
                  if (action != 8 && action != KeyCodes.CONFIRM) {
                     if (action == 1) {
                        // The item list uses the same grid rules as the skill list, with
                        // magicColumns as its width.
                        if (KVMU.self.gameScene.battleScene.selectedItem - KVMU.self.gameScene.battleScene.magicColumns >= 0) {
                           KVMU.self.gameScene.battleScene.selectedItem -= KVMU.self.gameScene.battleScene.magicColumns;
                        } else {
                           KVMU.self.gameScene.battleScene.selectedItem = 0;
                        }
                     } else if (action == 6) {
                        if (KVMU.self.gameScene.battleScene.selectedItem + KVMU.self.gameScene.battleScene.magicColumns <= KVMU.self.gameScene.battleScene.playerMagicList.length - 1) {
                           KVMU.self.gameScene.battleScene.selectedItem += KVMU.self.gameScene.battleScene.magicColumns;
                        } else {
                           KVMU.self.gameScene.battleScene.selectedItem = (byte)(KVMU.self.gameScene.battleScene.playerMagicList.length - 1);
                        }
                     } else if (action == 2) {
                        if (KVMU.self.gameScene.battleScene.selectedItem <= 0) {
                           KVMU.self.gameScene.battleScene.selectedItem = (byte)(KVMU.self.gameScene.battleScene.playerMagicList.length - 1);
                        } else {
                           --KVMU.self.gameScene.battleScene.selectedItem;
                        }
                     } else if (action == 5) {
                        if (KVMU.self.gameScene.battleScene.selectedItem >= KVMU.self.gameScene.battleScene.playerMagicList.length - 1) {
                           KVMU.self.gameScene.battleScene.selectedItem = 0;
                        } else {
                           ++KVMU.self.gameScene.battleScene.selectedItem;
                        }
                     }
                  } else if (KVMU.self.gameScene.battleScene.playerMagicList[KVMU.self.gameScene.battleScene.selectedItem][1] > 0) {
                     // attackType holds the position in playerMagicList, not the item id.
                     unit.attackType = KVMU.self.gameScene.battleScene.selectedItem;
                     // Item ids in column 0 are 1-based. Range 1 starts the cursor on the acting
                     // unit, and any other range targets every party unit.
                     if (GameData.itemRange[KVMU.self.gameScene.battleScene.playerMagicList[KVMU.self.gameScene.battleScene.selectedItem][0] - 1] == 1) {
                        unit.spawnPos = new byte[1];
                        unit.spawnPos[0] = KVMU.self.gameScene.battleScene.unitOrder[KVMU.self.gameScene.battleScene.currentOrderIndex];
                     } else {
                        unit.spawnPos = new byte[KVMU.self.gameScene.battleScene.units.length];

                        for(int i = 0; i < KVMU.self.gameScene.battleScene.units.length; ++i) {
                           unit.spawnPos[i] = (byte)i;
                        }
                     }

                     KVMU.self.gameScene.battleScene.subState = 5;
                  }
               }

               if (action == KeyCodes.CANCEL) {
                  KVMU.self.gameScene.battleScene.subState = 0;
               }

               TextUtil.scrollOffset = 0;
               TextUtil.scrollIndex = 0;
               return;
            }

            if (KVMU.self.gameScene.battleScene.subState == 5) {
               BattleUnit unit = KVMU.self.gameScene.battleScene.units[KVMU.self.gameScene.battleScene.unitOrder[KVMU.self.gameScene.battleScene.currentOrderIndex]];
               if (KVMU.self.gameScene.battleScene.playerMagicList != null) {
                  if (action == 8 || action == KeyCodes.CONFIRM) {
                     unit.animDelay = 2;
                     if (KVMU.self.gameScene.battleScene.currentOrderIndex >= KVMU.self.gameScene.battleScene.unitOrder.length - 1) {
                        KVMU.self.gameScene.battleScene.advanceTurn();
                     } else {
                        ++KVMU.self.gameScene.battleScene.currentOrderIndex;
                        KVMU.self.gameScene.battleScene.activeUnit = KVMU.self.gameScene.battleScene.unitOrder[KVMU.self.gameScene.battleScene.currentOrderIndex];
                        if (KVMU.self.gameScene.battleScene.units[KVMU.self.gameScene.battleScene.activeUnit].stats[3] <= 0) {
                           boolean found = false;

                           for(int j = KVMU.self.gameScene.battleScene.currentOrderIndex + 1; j < KVMU.self.gameScene.battleScene.unitOrder.length; j++) {
                              if (KVMU.self.gameScene.battleScene.units[KVMU.self.gameScene.battleScene.unitOrder[j]].stats[3] > 0) {
                                 KVMU.self.gameScene.battleScene.currentOrderIndex = (byte)j;
                                 KVMU.self.gameScene.battleScene.activeUnit = KVMU.self.gameScene.battleScene.unitOrder[KVMU.self.gameScene.battleScene.currentOrderIndex];
                                 found = true;
                                 break;
                              }
                           }

                           if (found) {
                              KVMU.self.gameScene.battleScene.subState = 0;
                              KVMU.self.gameScene.battleScene.menuSelection = 0;
                           } else {
                              KVMU.self.gameScene.battleScene.advanceTurn();
                           }
                        } else {
                           KVMU.self.gameScene.battleScene.subState = 0;
                           KVMU.self.gameScene.battleScene.menuSelection = 0;
                        }
                     }
                  }

                  if (action == 1) {
                     if (GameData.itemRange[KVMU.self.gameScene.battleScene.playerMagicList[KVMU.self.gameScene.battleScene.selectedItem][0] - 1] == 1) {
                        // Unlike skill targeting, the item target cursor wraps around both ends of
                        // the party.
                        if (unit.spawnPos[0] > 0) {
                           --unit.spawnPos[0];
                        } else {
                           unit.spawnPos[0] = (byte)(KVMU.self.gameScene.battleScene.units.length - 1);
                        }
                     }
                  } else if (action == 6) {
                     if (GameData.itemRange[KVMU.self.gameScene.battleScene.playerMagicList[KVMU.self.gameScene.battleScene.selectedItem][0] - 1] == 1) {
                        if (unit.spawnPos[0] < KVMU.self.gameScene.battleScene.units.length - 1) {
                           ++unit.spawnPos[0];
                        } else {
                           unit.spawnPos[0] = 0;
                        }
                     }
                  } else if (action == KeyCodes.CANCEL) {
                     // Cancel returns to the item list with selectedItem kept.
                     KVMU.self.gameScene.battleScene.subState = 4;
                  }
               }

               return;
            }
         }
      } else {
         // In battle states 2 and 3, any key clears the defeat flag and resets the menu cursor.
         if (KVMU.self.gameScene.battleScene.battleState == 2 || KVMU.self.gameScene.battleScene.battleState == 3) {
            KVMU.self.gameScene.battleScene.playerDefeated = false;
            KVMU.self.gameScene.battleScene.menuSelection = 0;
            return;
         }

         if (KVMU.self.gameScene.battleScene.battleState == 4) {
            if (action != 8 && action != KeyCodes.CONFIRM) {
               return;
            }

            // nextScene is set on every confirm, even when only a page is turned.
            KVMU.self.gameScene.nextScene = 2;
            // The battle exits only on the last page of the last message. Each earlier confirm
            // advances one page, or moves to the next message when the current one is on its last
            // page.
            if (KVMU.self.gameScene.battleScene.messageIndex == KVMU.self.gameScene.battleScene.messagePage - 1 && KVMU.self.gameScene.battleScene.scrollLine == KVMU.self.gameScene.battleScene.pageCount - 1) {
               KVMU.self.gameScene.prepareScene();
               if (GameMIDlet.self.unloadBeforeBattle) {
                  KVMU.self.gameScene.startBattleWithLoad();
               } else {
                  KVMU.self.gameScene.startBattle();
               }

               KVMU.self.gameScene.switchScene(0);
            } else if (KVMU.self.gameScene.battleScene.scrollLine == KVMU.self.gameScene.battleScene.pageCount - 1) {
               ++KVMU.self.gameScene.battleScene.messageIndex;
               // If the next message is missing or null, pageCount keeps its old value.
               if (KVMU.self.gameScene.battleScene.messageIndex < KVMU.self.gameScene.battleScene.messageLines.length && KVMU.self.gameScene.battleScene.messageLines[KVMU.self.gameScene.battleScene.messageIndex] != null) {
                  // pageCount is the number of lines divided by linesPerPage, rounded up. For
                  // example, 7 lines at 3 per page give 2 + 1 = 3 pages.
                  KVMU.self.gameScene.battleScene.pageCount = KVMU.self.gameScene.battleScene.messageLines[KVMU.self.gameScene.battleScene.messageIndex].length / KVMU.self.gameScene.battleScene.linesPerPage;
                  if (KVMU.self.gameScene.battleScene.messageLines[KVMU.self.gameScene.battleScene.messageIndex].length % KVMU.self.gameScene.battleScene.linesPerPage != 0) {
                     ++KVMU.self.gameScene.battleScene.pageCount;
                  }
               }

               KVMU.self.gameScene.battleScene.scrollLine = 0;
            } else {
               ++KVMU.self.gameScene.battleScene.scrollLine;
            }
         } else if (KVMU.self.gameScene.battleScene.battleState == 5) {
            if (action != 8 && action != KeyCodes.CONFIRM) {
               return;
            }

            // The result paging and scene switch run under the KVMU.self lock, so they do not
            // interleave with other blocks synchronized on the same object.
            synchronized(KVMU.self) {
               KVMU.self.gameScene.nextScene = 0;
               // Each confirm shows the next result entry. After the last entry, or when there is
               // none, auto battle starts the next battle directly, and otherwise a transition
               // begins.
               if (KVMU.self.gameScene.battleScene.resultText != null && KVMU.self.gameScene.battleScene.resultIndex < KVMU.self.gameScene.battleScene.resultText.length - 1) {
                  ++KVMU.self.gameScene.battleScene.resultIndex;
               } else {
                  if (!KVMU.self.gameScene.battleScene.autoBattle) {
                     KVMU.self.gameScene.transitionType = 1;
                     KVMU.self.gameScene.beginTransition();
                     KVMU.self.gameScene.phase = 3;
                     KVMU.self.gameScene.transitionFlag = 1;
                  } else {
                     KVMU.self.gameScene.prepareScene();
                     if (GameMIDlet.self.unloadBeforeBattle) {
                        KVMU.self.gameScene.startBattleWithLoad();
                     } else {
                        KVMU.self.gameScene.startBattle();
                     }
                  }

                  KVMU.self.gameScene.switchScene(0);
               }
            }
         } else if (KVMU.self.gameScene.battleScene.battleState == 6) {
            // State 6 is a choice after defeat. Confirm opens the service shop at its state 5 and
            // moves the game scene to state 8, while cancel goes to the defeat screen.
            if (action == 8 || action == KeyCodes.CONFIRM) {
               KVMU.self.gameScene.shop = new ServiceShopScreen();
               KVMU.self.gameScene.shop.state = 5;
               KVMU.self.gameScene.state = 8;
               TouchButtons.setButtonMode(0);
               TouchButtons.setButtonMode(1);
               TouchButtons.setButtonMode(2);
               return;
            }

            if (action == KeyCodes.CANCEL) {
               KVMU.self.gameScene.battleScene.showDefeat();
               return;
            }
         } else if (KVMU.self.gameScene.battleScene.battleState == 7) {
            if (action == 8 || action == KeyCodes.CONFIRM) {
               if (KVMU.self.gameScene.battleScene != null) {
                  for(int i = 0; i < KVMU.self.gameScene.battleScene.units.length; ++i) {
                     // Revive refills stats[3] from getMaxHp() and stats[5] from getDodge() for
                     // every unit, then restarts command input from a fresh turn.
                     KVMU.self.gameScene.battleScene.units[i].stats[3] = KVMU.self.gameScene.battleScene.units[i].getMaxHp();
                     KVMU.self.gameScene.battleScene.units[i].stats[5] = KVMU.self.gameScene.battleScene.units[i].getDodge();
                  }

                  KVMU.self.gameScene.battleScene.resetTurn();
                  KVMU.self.gameScene.battleScene.battleState = 1;

                  for(int i = 0; i < GameData.itemList.length; ++i) {
                     // Consumes one 天使之羽 from the first matching inventory row. itemList ids are
                     // 1-based like the name table. If none is found, the revive has still
                     // happened.
                     if (GameData.itemNames[GameData.itemList[i][0] - 1].equals("天使之羽")) {
                        GameData.removeItem(GameData.itemList[i][0], 1);
                        break;
                     }
                  }

                  return;
               }
            } else if (action == KeyCodes.CANCEL) {
               KVMU.self.gameScene.battleScene.showDefeat();
               return;
            }
         }
      }

   }
}
