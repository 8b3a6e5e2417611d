/*
 * Runs on its own thread: it sends one text message to MenuConfig.smsPhoneNum carrying the first
 * entry of MenuConfig.smsCommands, then applies the result to the shared ServiceShopScreen and the
 * GameData globals. Any exception during the send fills the failure lines and switches the screen
 * to state 4. After a successful send, the screen's state picks the branch. State 5 revives the
 * battle party, state 7 resumes a scene script, and any other state grants the selected service
 * and shows the success page as state 3. The screen's sending flag brackets the whole run.
 */
import java.util.Random;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 短信购买：在自己的线程里发送计费短信（发送期间界面显示“发送中”），发送成功走成功流程，
 * 失败（未付费、连接不可用或被拒绝）走失败页。购买的内容由界面状态决定：1/2 为所选服务，
 * 5 为死亡复活，7 为脚本“发送”的事件 ServiceShopScreen.eventId。
 */
public final class PurchaseTask implements Runnable {
	private ServiceShopScreen screen;

	public PurchaseTask(ServiceShopScreen screen) {
		this.screen = screen;
	}

	public void run() {
		ServiceShopScreen s = this.screen;
		// Set before the blocking send, and cleared at the end of both the failure and the success
		// path, so the screen can show its sending page for as long as this thread works.
		s.sending = true;
		try {
			// Opening the connection and sending both block this thread. Any exception from either
			// one, including a refused permission, goes to the catch below.
			MessageConnection conn = (MessageConnection)Connector.open("sms://" + MenuConfig.smsPhoneNum);
			try {
				TextMessage msg = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
				msg.setPayloadText(MenuConfig.smsCommands[0]);
				conn.send(msg);
			} finally {
				// Closing in finally releases the connection even when send throws; that exception
				// then still reaches the outer catch.
				conn.close();
			}
		} catch (Exception e) {
			// 失败页；返回键回到哪里由界面决定（购买页、复活页或服务菜单）
			s.resultLines = TextUtil.wrapText("短信发送失败" + (e.getMessage() != null ? "（" + e.getMessage() + "）" : "") + "，购买未成功。", GameData.screenWidth - 30);
			// Resets the cursor and scroll so the failure page starts at its first line.
			s.savedCursor = 0;
			s.savedWindowTop = 0;
			s.state = 4;
			s.sending = false;
			// Returns before saveGameConfig, so a failed send changes no saved data.
			return;
		}
		GameScene scene = GameCanvas.instance.gameScene;
		if (s.state == 5) {// 死亡复活：全队复活，重新开始回合，并获得药品
			BattleScreen battle = scene.battle;
			for (int i = 0; i < battle.units.length; ++i) {
				// stats[3] and stats[5] are refilled to the unit's maxima for every unit, fallen
				// ones included.
				battle.units[i].stats[3] = battle.units[i].getMaxHp();
				battle.units[i].stats[5] = battle.units[i].getMaxMp();
			}
			battle.resetTurn();
			battle.battleState = 1;
			GameData.addItem(1, 3);// 生命药水(小)
			scene.subState = 4;
			scene.smsPanel = null;
		} else if (s.state == 7) {// 脚本购买：记入已发送事件，继续执行脚本
			GameData.extraList = TextUtil.appendShort(GameData.extraList, ServiceShopScreen.eventId);
			scene.subState = 1;
			scene.smsSent = false;
			scene.advanceEventStep(0);
			scene.smsPanel = null;
			scene.playSceneMusic();
		} else {// 服务：写入短信服务记录，显示购买成功页
			// The service type comes from column 3 of the selected visible row. The count is read
			// with selectedRowIndex, a different index from selectedIndex.
			byte type = Byte.parseByte(s.visibleRows[s.selectedIndex][3]);
			short count = s.counts[s.selectedRowIndex];
			String prize = "";
			if (type == 3) {// 经验加倍：永久开启后提高倍率，否则增加双倍次数
				// After three permanent purchases, each new purchase only raises the multiplier
				// stageCounts[2], with no cap in this branch. Before that, count adds to
				// stageCounts[0] and the multiplier is set to 2.
				if (GameData.valueA >= 3) {
					GameData.stageCounts[2]++;
				} else {
					GameData.stageCounts[0] += count;
					GameData.stageCounts[2] = 2;
				}
			} else if (type == 15) {// 永久加倍经验：发满 3 条开启
				// Pre-increment: the third purchase makes valueA 3, so it is the first one to
				// raise stageCounts[2], and only while stageCounts[2] is below 5.
				if (++GameData.valueA >= 3 && GameData.stageCounts[2] < 5) {
					GameData.stageCounts[2]++;
				}
			} else if (type == 4) {// 掉宝率加倍
				if (GameData.valueB >= 3) {
					GameData.stageValues[2]++;
				} else {
					GameData.stageValues[0] += count;
					GameData.stageValues[2] = 2;
				}
			} else if (type == 16) {
				if (++GameData.valueB >= 3 && GameData.stageValues[2] < 5) {
					GameData.stageValues[2]++;
				}
			} else if (type == 5) {
				GameData.flagA = true;
			} else if (type == 6) {
				GameData.flagB = true;
			} else if (type == 7) {// 提升升级属性
				GameData.flagBytes[0]++;
				GameData.flagBytes[1] += count;
			} else if (type == 8) {// 额外奖励金钱
				// The reward grows with each purchase: the first gives 1000, the second 2000, the
				// third 3000.
				GameData.money += (GameData.valueC + 1) * 1000;
				GameData.valueC++;
			} else if (type == 9) {// 黄金装备概率
				Equipment.goldRates[2] += 10;
				// The new rate is mirrored into valueD as a short so it is written with the saved
				// data.
				GameData.valueD = (short)Equipment.goldRates[2];
			} else if (type == 10) {// 装备镶嵌孔数
				GameData.flagBytes2[0]++;
			} else if (type == 11) {
				GameData.flagC = true;
			} else if (type == 13) {// 大礼包：每行 [道具 id, 数量]
				GameData.flagD = true;
				for (int i = 0; GameData.giftBoxItems != null && i < GameData.giftBoxItems.length; ++i) {
					GameData.addItem(GameData.giftBoxItems[i][0], GameData.giftBoxItems[i][1]);
				}
			} else if (type == 14) {
				GameData.flagE = true;
			} else {// 幸运抽奖：从金钱、道具、装备奖池中抽一项
				short[] money = GameData.ernieMoneyList;
				short[] items = GameData.ernieItemList;
				// r is drawn evenly over the three pools taken together. For example, with 3 money
				// entries, 4 items and 2 equipment pieces, r is 0..8, and r = 5 becomes 5 - 3 = 2,
				// which is items[2].
				int r = new Random().nextInt(money.length + items.length + GameData.ernieEquipList.length);
				if (r < money.length) {
					GameData.money += money[r];
					prize = "金钱" + money[r];
				} else if ((r -= money.length) < items.length) {
					GameData.addItem(items[r], 1);
					// Item and equipment ids start at 1, so their name tables are indexed with id
					// - 1.
					prize = GameData.itemNames[items[r] - 1];
				} else {
					r -= items.length;
					GameData.addBagItem(GameData.ernieEquipList[r], 0);
					prize = Equipment.names[GameData.ernieEquipList[r] - 1];
				}
				prize = "（获得" + prize + "）";
			}
			// prize stays empty for every type except the lottery, so other services show only
			// their label.
			s.successLines = TextUtil.wrapText(s.labels[s.selectedRowIndex] + prize, GameData.screenWidth - 30);
			s.savedCursor = 0;
			s.savedWindowTop = 0;
			s.state = 3;
		}
		// Reached only after a successful send, so each granted reward is saved right away.
		GameData.saveGameConfig();
		s.sending = false;
	}
}
