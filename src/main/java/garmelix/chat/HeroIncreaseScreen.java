package garmelix.chat;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import garmelix.TileMap;
import garmelix.forms.GameCanvas;
import garmelix.forms.Renderers;
import garmelix.forms.TextPanel;
import garmelix.game.model.GameState;
import garmelix.net.Log;
import garmelix.net.packets.Codes;
import garmelix.net.packets.PacketWriter;
import garmelix.text.Strings;
import garmelix.ui.forms.menu.Event;
import garmelix.ui.forms.menu.Menu;

public final class HeroIncreaseScreen extends BaseScreen
{
	
	public BonusGroup [] bonuses = null;
	
	private TextPanel mainList, statList, bonusList;
	private short [][] levels;
	private short [][] baseValues;
	private String [][] levelLabels;
	private String [][] baseValueLabels;
	
	private byte cursor;
	private byte points;
	private byte maxPoints;
	private String pointsText;
	private boolean confirming;
	
	public HeroIncreaseScreen(byte initialPoints) {
		super();
		this.cursor = 0;
		this.points = initialPoints;
		this.maxPoints = initialPoints;
		this.pointsText = String.valueOf(points);
		mainList = new TextPanel((short)16, (byte)TileMap.getImage(headerImage).getHeight(), (short)(GameCanvas.canvas.getWidth() - 32),
				(short)(GameCanvas.canvas.getHeight() - TileMap.getImage(headerImage).getHeight() - Menu.bottomMargin), false ,false);
		mainList.totalHeight = 10;
		mainList.addText(Strings.get(134, null) + ":    \f4" + pointsText, Renderers.labelFont, false , -1);
		mainList.addImage("separator.png", (short)(mainList.getWidth() / 2), (short)(mainList.totalHeight + ((TileMap.getImage(iconImage).getHeight()) << 2)), (byte)0, (byte)0, (byte)0, (byte)0, (byte)3);
		mainList.totalHeight += (TileMap.getImage(iconImage).getHeight() * 5);
		statList = new TextPanel((short)2, (byte)mainList.totalHeight, (short)(GameCanvas.canvas.getWidth() - 32), (short)55, false, false);
		mainList.addElement(statList);
		statList.totalHeight = 2;
		levels = new short[GameState.data.heroTypes.length][2];
		levelLabels = new String[GameState.data.heroTypes.length][2];
		for (byte i = 0; i < GameState.data.heroTypes.length; i++) {
			statList.addText(GameState.data.heroTypes[i].name + "\f4" + String.valueOf(GameState.data.heroTypes[i].count) + "\f7" + '\u0000', Renderers.labelFont, (byte)2, false, -1);
			this.levels[i][0] = GameState.data.heroTypes[i].id;
			this.levelLabels[i][0] = String.valueOf(levels[i][0]);
		}
		// each row holds three elements: name, value column and bonus column
		for (byte i = 0; i < ((GameState.data.heroTypes.length) * 3); i++) {
			if ((i % 3 != 0) && statList.getElement(i) != null) {
				if (i % 3 == 1) {
					statList.getElement(i).x = (short) ((GameCanvas.canvas.getWidth() - 32) * 60 / 100);
				} else if (i % 3 == 2) {
					statList.getElement(i).x = (short) ((GameCanvas.canvas.getWidth() - 32) * 80 / 100);
				}
			}
		}
		mainList.totalHeight += statList.totalHeight + 2;
		this.baseValues = new short[GameState.data.bonusTypes.length][2];
		this.baseValueLabels = new String[GameState.data.bonusTypes.length][2];
		mainList.addImage("separator.png", (short)(mainList.getWidth() / 2), (short)(mainList.totalHeight + ((TileMap.getImage(iconImage).getHeight()) << 1)), (byte)0, (byte)0, (byte)0, (byte)0, (byte)3);
		mainList.totalHeight += (TileMap.getImage(iconImage).getHeight() * 5);
		mainList.addText(Strings.get(104, null) + ":", Renderers.labelFont, false, -1);
		this.bonusList = new TextPanel((short)0, (byte)mainList.totalHeight, (short)(GameCanvas.canvas.getWidth() - 32), (short)100, false, false);
		bonusList.totalHeight = 2;
		mainList.addElement(bonusList);
		for (byte i = 0; i < GameState.data.bonusTypes.length; i++) {
			bonusList.addText(GameState.data.bonusTypes[i].name + "\f4" + String.valueOf(GameState.data.bonusTypes[i].count) + "\f7" + '\u0000', Renderers.labelFont, (byte)2, false, -1);
			this.baseValues[i][0] = GameState.data.bonusTypes[i].id;
			this.baseValueLabels[i][0] = String.valueOf(baseValues[i][0]);
		}
		for (byte i = 0; i < ((GameState.data.bonusTypes.length) * 3); i++) {
			if ((i % 3 != 0) && bonusList.getElement(i) != null) {
				if (i % 3 == 1) {
					bonusList.getElement(i).x = (short) ((GameCanvas.canvas.getWidth() - 32) * 60 / 100);
				} else if (i % 3 == 2) {
					bonusList.getElement(i).x = (short) ((GameCanvas.canvas.getWidth() - 32) * 80 / 100);
				}
			}
		}
		this.confirming = false;
		statList.getElement(0).setState(BaseScreen.stateConfirm, 2);
		menu = new Menu(new byte[] { 81 }, new byte[] { 55 }, null);
		this.title = Strings.get(144, null);
		menu.setValue((short)148, (byte)55);
	}
	
	public final void onShow() {
		
	}
	
	public final void handleKeyAction(int keyCode) {
		if (!confirming) {
			if (GameCanvas.canvas.getGameAction(keyCode) == Canvas.DOWN) {
				if (cursor < (levels.length - 1) * 3) {
					moveCursor((byte)(cursor + 3));
				} else {
					moveCursor((byte)0);
				}
				return;
			}
			if(GameCanvas.canvas.getGameAction(keyCode) == Canvas.UP) {
				if (cursor > 0) {
					moveCursor((byte)(cursor - 3));
				} else {
					moveCursor((byte)((levels.length - 1)*3));
				}
				return;
			}
		} else {
			if (GameCanvas.canvas.getGameAction(keyCode) == Canvas.UP) {
				if (points > 0) {
					points --;
					pointsText = String.valueOf(points);
					levels[cursor / 3][1] ++;
					levelLabels[cursor / 3][1] = String.valueOf(levels[cursor / 3][1]);
					((TextLine)mainList.getElement(1)).text = pointsText;
					((TextLine)statList.getElement((byte)(2 + cursor))).text = "+" + levelLabels[cursor / 3][1];
					if (bonuses != null) {
						int[][] groupBonuses = null;
						if ((cursor / 3 >= 0) && (cursor / 3 < bonuses.length)) {
							groupBonuses = bonuses[cursor / 3].values;
						}
						if (groupBonuses != null) {
							for (byte i = 0; i < groupBonuses.length; i++) {
								for (byte j = 0; j < baseValues.length; j++) {
									if (baseValues[j][0] == groupBonuses[i][0]) {
										baseValues[j][1] += groupBonuses[i][1];
										baseValueLabels[j][1] = String.valueOf(baseValues[j][1]);
										((TextLine)bonusList.getElement((byte)(2 + j * 3))).text = "+" + baseValueLabels[j][1];
										break;
									}
								}
							}
						}
					}
				} else {
					GameCanvas.showMessage(Strings.get(135, null), Strings.get(136, null));
				}
				return;
			}
			if (GameCanvas.canvas.getGameAction(keyCode) == Canvas.DOWN) {
				if ((points + 1) <= maxPoints) {
					if (levels[cursor / 3][1] == 0) {
						return;
					}
					points ++;
					pointsText = String.valueOf(points);
					levels[cursor / 3][1] --;
					levelLabels[cursor / 3][1] = String.valueOf(levels[cursor / 3][1]);
					((TextLine)mainList.getElement(1)).text = pointsText;
					if (levels[cursor / 3][1] == 0) {
						((TextLine)statList.getElement((byte)(2 + cursor))).text = " ";
					} else {
						((TextLine)statList.getElement((byte)(2 + cursor))).text = "+" + levelLabels[cursor / 3][1];
					}
					if (bonuses != null) {
						int[][] groupBonuses = null;
						if ((cursor / 3 >= 0) && (cursor / 3 < bonuses.length)) {
							groupBonuses = bonuses[cursor / 3].values;
						}
						if (groupBonuses != null) {
							for (byte i = 0; i < groupBonuses.length; i++) {
								for (byte j = 0; j < baseValues.length; j++) {
									if (baseValues[j][0] == groupBonuses[i][0]) {
										baseValues[j][1] -= groupBonuses[i][1];
										baseValueLabels[j][1] = String.valueOf(baseValues[j][1]);
										TextLine line = ((TextLine)bonusList.getElement((byte)(2 + j * 3)));
										if (baseValues[j][1] != 0) {
											line.text = "+" + baseValueLabels[j][1];
										} else {
											line.text = "";
										}
										break;
									}
								}
							}
						}
					}
				} else {
					GameCanvas.showMessage(Strings.get(135, null), Strings.get(137, null));
				}
			}
		}
	}
	
	public final void pointerPressed(int x, int y) {}
	public final void pointerDragged(int x, int y) {}
	public final void pointerReleased(int x, int y) {}
	
	private void moveCursor(byte newCursor) {
		if (!statList.hasElement(newCursor)) {
			return;
		}
		statList.getElement(cursor).clearState();
		cursor = newCursor;
		statList.getElement(cursor).setState(BaseScreen.currentState, 2);
	}
	
	public final boolean handleCommand(Event command) {
		switch (command.getCode()) {
		case 81:
			if (confirming) {
				BaseScreen.currentState = stateConfirm;
			} else {
				BaseScreen.currentState = stateNormal;
			}
			confirming = !confirming;
			statList.getElement(cursor).setState(BaseScreen.currentState, 2);
			return true;
		case 55:
			if (this.points != 0) {
				GameCanvas.showDialog(Strings.get(135, null) + "!", Strings.get(145, null), Strings.get(41, null) + "?", new HelpCommandListener(this));
			} else {
				sendSelection();
				GameCanvas.busy = false;
				GameCanvas.canvas.goBack();
				BaseScreen.currentState = stateConfirm;
			}
			return true;
		}
		return super.handleCommand(command);
	}
	
	public final void onHide() {
		
	}
	
	public final void paint(Graphics g) {
		try {
			super.paint(g);
			mainList.paint(g, (byte)0);
			menu.paint(g);
		} catch (Exception e) {
			Log.log("HeroIncrease " + e.getMessage());
		}
	}
	
	void sendSelection() {
		PacketWriter packet = new PacketWriter(Codes.codes[53], (short)(levels.length * 4), (short)0);
		try {
			packet.writeByte((byte)levels.length);
			for (byte i = 0; i < levels.length; i++) {
				packet.writeShort(levels[i][0]);
				packet.writeShort(levels[i][1]);
			}
		} catch (Exception e) {
			Log.log("sendSelection" + e.toString());
		}
		Log.connection.send(packet);
	}
	
}
