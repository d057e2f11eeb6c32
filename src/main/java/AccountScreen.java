/*
 * Shows an account screen made of a menu and a numeric QQ-number entry form, driven by the owning
 * GameCanvas through handleKey, update and paint. init fills the menu text and, via computeScore,
 * the power value that the info lines and the verifier both use, so the score must be computed
 * before those strings are built. The state field picks menu (0) or entry form (1). In the form,
 * subState moves from 0 (typing) to 1 (verifying), then to 2 (failed) or 3 (succeeded). Leaving
 * with the back key calls release and clears game.accountScreen.
 */
import javax.microedition.lcdui.Graphics;

public final class AccountScreen {
	private GameCanvas game;
	public byte state;          // 0 主菜单, 1 输入QQ号
	public byte subState = 0;   // 输入QQ号时的子状态
	public byte selected;       // 菜单选中项
	public String[] menuItems;
	public String[] infoLines;
	/**
	 * Score set by computeScore; it is passed to the verifier and shown in the info lines.
	 */
	public int power = 0;
	/**
	 * Tallies of entries whose data[7] is 0, 1, 2 or 3, rebuilt on each computeScore call.
	 */
	public int[] counts;
	/**
	 * Cycles 0 through 7, one step per update call.
	 */
	public byte tick = 0;

	public AccountScreen (GameCanvas gc) {
		this.game = gc;
		this.init();
	}

	public final void update() {
		if (this.state == 1 && this.subState == 1) {
			// The verifier runs once, because subState leaves 1 straight away: true gives 3 and
			// false gives 2.
			this.subState = LoginChecker.forAccount(this.game.menuScreen.connection).verify((byte) 1, this.state, this.game.input, this.power) ? (byte) 3 : (byte) 2;
			if (this.subState == 3) {
				this.game.menuScreen.screenState = 30;
				GameCanvas.state = 99;
			}
		}

		if (++this.tick == 8) this.tick = 0;
	}

	public final void paint(Graphics g) {
		//clear
		g.setColor(0xA97411);
		g.fillRect(0, 0, 240, 320);
		this.game.drawBackground(7, g);

		//title
		int titleLen = 19 * this.menuItems[this.state == 1 ? 3 : 0].length();
		this.game.drawTitleBar(120 - (titleLen >> 1) - 6, 10, titleLen + 12);

		switch(this.state) {
			case 0:
				GameCanvas.drawText(this.menuItems[0], 120, 16, 0, 0xFFFFFF, 17);
				GameCanvas.drawHeader(150);
				Lang.dw(this.infoLines[this.selected], this.subState == 0 ? 13 : 20, this.subState == 0 ? 180 : 50, 0xFFFFFF, 12 - (this.subState == 0 ? 1 : 2));
				// Rows are spaced 22 px apart, and row i is highlighted when i equals selected +
				// 1.
				for (byte i = 1; this.subState == 0 && i < this.menuItems.length; i++) {
					if (i == this.selected + 1) {
						GameCanvas.drawText(this.menuItems[i], 120, 44 + (i - 1) * 22, 0x74B7, 0xFFFFFF, 17);
					} else {
						g.setColor(0xFFF1C3);
						Lang.ds(g, this.menuItems[i], 120, 46 + (i - 1) * 22, 17);
					}
				}
				// The left soft key shows only when selected is 2 or more.
				this.game.drawSoftKeys(this.selected >= 2, true);
				break;
			case 1:
				GameCanvas.drawText(this.menuItems[3], 120, 16, 0, 0xFFFFFF, 17);

				//tips
				g.setColor(0xFFF1C3);
				Lang.ds(g, Lang.s(282), 10, 54, 20);
				Lang.ds(g, "QQ:", 15, 90, 20);

				//input box
				drawPanel(g, 41, 90, 133, 22, 0xFFFFFF, 0, 0);
				// Input is cut to 13 characters before drawing.
				if (this.game.input.length() > 13) this.game.input = this.game.input.substring(0, 13);
				Lang.ds(g, this.game.input, 45, 94, 20);

				g.setColor(0xFFF1C3);
				Lang.ds(g, Lang.s(283), 120, 128, 17);
				GameCanvas.drawHeader(50);
				g.setColor(0xFFF1C3);

				switch(this.subState) {
					case 0:
						Lang.ds(g, Lang.s(284), 25, 280, 20);
						this.game.drawSoftKeys(true, true);
						break;
					case 1:
						Lang.dw(Lang.s(285), 25, 270, 0xFFFFFF, 33);
						// While verifying, no soft keys are drawn.
						return;
					case 2:
						Lang.dw(Lang.s(286), 25, 270, 0xFFFFFF, 33);
						this.game.drawSoftKeys(true, true);
						break;
					case 3:
						Lang.dw(Lang.s(287), 25, 270, 0xFFFFFF, 33);
						this.game.drawSoftKeys(false, true);
				}
		}
	}

	public final void handleKey(int key) {
		this.game.refresh();

		switch (this.state) {
			case 0:
				if (key == -1 || key == -2) {
					this.selected = this.game.navigate(this.selected, 0, (byte) 3, key);
					return;
				}

				// -5, '5' and -6 confirm. Any other key except -7 is ignored.
				if (key != -5 && (key != '5' && key != -6)) {
					if (key == -7) {
						// Opened from the main menu, the back key returns there; otherwise it
						// leaves to screen -10 when the map had accountFlag set, else to screen
						// 101.
						if (!this.game.menuScreen.accountFromMainMenu) {
							if (this.game.mapScreen.accountFlag == 1) {
								GameCanvas.state = -10;
								this.game.mapScreen.accountFlag = 0;
							} else {
								GameCanvas.state = 101;
								this.game.resetView(0, 0);
								this.game.selectedCategory = -1;
								this.game.menuPage = GameCanvas.COMMANDS_PAGE;
								this.game.selectedCommand = 3;
							}
						} else {
							this.game.menuScreen.screenState = 40;
							this.game.menuScreen.accountFromMainMenu = false;
						}

						// Menu strings are dropped before the canvas drops its reference to this
						// screen.
						this.release();
						this.game.accountScreen = null;
					}
					return;
				}

				// Selection 2 opens the entry form, and selection 3 calls wap and sets quit.
				if (this.selected == 2) {
					this.state = 1;
				}
				if (this.selected == 3) {
					this.game.menuScreen.connection.wap((byte) 1);
					this.game.menuScreen.quit = true;
				}
				return;
			case 1:
				if (this.subState == 0) {
					switch(key) {
						// Direction keys add 4, 6, 2 and 8, the digits at those positions on a
						// phone keypad.
						case -3:
							this.game.input += '4';
							break;
						case -4:
							this.game.input += '6';
							break;
						case -1:
							this.game.input += '2';
							break;
						case -2:
							this.game.input += '8';
							break;
						case -7:
							this.state = 0;
							break;
						case -6:
							this.subState = 1;
							break;
						case -8:
						case '*':
							// Deletes the last character; an empty input stays unchanged.
							if (this.game.input.length() > 0) this.game.input = this.game.input.substring(0, this.game.input.length() - 1);
							break;
						case '0':
							this.game.input += '0';
							break;
						case '1':
						case '3':
						case '5':
						case '7':
						case '9':
							// Key codes for these digit keys equal their characters, so the cast
							// appends the digit itself.
							this.game.input += (char) key;
							break;
						default:
							break;
					}
					// 去掉开头的 0
					if (this.game.input.startsWith("0"))
						this.game.input = this.game.input.substring(1, this.game.input.length());
				} else if (this.subState == 2) {
					// -6 retries with the same input, and -7 rebuilds the menu with selection 1.
					if (key == -6) {
						this.subState = 1;
					} else if (key == -7) {
						this.init();
						this.selected = 1;
					}
				} else if (this.subState == 3 && key == -7) {
					// After success, back rebuilds the menu with selection 2.
					this.init();
					this.selected = 2;
				}
		}
	} //handleKey()

	/**
	 * Each data[0] must be below 73, since it indexes the seen-arrays. The distinct-kind counts
	 * then bound how many party and item entries have their data[7] tallied. For example, counts
	 * {2,1,0,1} with gold 10 give 6 + 4 + 0 + 7 + 20 = 37.
	 */
	private int computeScore() {
		this.counts = new int[4];
		byte[] memberKindSeen = new byte[73];
		byte[] itemKindSeen = new byte[73];

		for (int i = 0; i < this.game.partySize + this.game.reserveCount; i++) memberKindSeen[this.game.party[i].data[0]] = 1;

		for (int j = 0; j < this.game.itemCount; j++) itemKindSeen[this.game.items[j].data[0]] = 1;

		byte memberKinds = 0;
		short itemKinds = 0;

		for (int i = 0; i < memberKindSeen.length; i++) if (memberKindSeen[i] == 1) ++memberKinds;
		for (int j = 0; j < itemKindSeen.length; j++) if (itemKindSeen[j] == 1) ++itemKinds;

		for (int i = 0; i < memberKinds; i++) {
			if (this.game.party[i].data[7] == 0) ++this.counts[0];
			if (this.game.party[i].data[7] == 1)  ++this.counts[1];
			if (this.game.party[i].data[7] == 2) ++this.counts[2];
			if (this.game.party[i].data[7] == 3) ++this.counts[3];
		}
		for (int j = 0; j < itemKinds; j++) {
			if (this.game.items[j].data[7] == 0) ++this.counts[0];
			if (this.game.items[j].data[7] == 1) ++this.counts[1];
			if (this.game.items[j].data[7] == 2) ++this.counts[2];
			if (this.game.items[j].data[7] == 3) ++this.counts[3];
		}

		this.power = this.counts[0] * 3 + this.counts[1] * 4 + this.counts[2] * 5 + this.counts[3] * 7 + this.game.gold * 2;

		return this.power;
	}

	private void init() {
		// Index 0 is the menu title, indexes 1 to 4 are the rows, and index 3 is also the
		// entry-form title.
		this.menuItems = new String[]{Lang.s(85), Lang.s(288), Lang.s(289), Lang.s(290), Lang.s(291)};
		this.computeScore();

		this.state = 0;
		this.subState = 0;
		this.selected = 2;

		// The third line shows power / 4 in integer division, so a power of 37 shows 9.
		this.infoLines = new String[] {new StringBuffer().append(Lang.s(292)).append(this.counts[0] + this.counts[1] + this.counts[2] + this.counts[3]).append(Lang.s(293)).append(Lang.s(294)).append(this.game.gold).append(Lang.s(295)).append(this.power).append(Lang.s(296)).toString(),
						Lang.s(297),
						new StringBuffer().append(Lang.s(298)).append(this.power / 4).append(Lang.s(299)).toString(),
						Lang.s(300)};
	}

	/**
	 * Fills one pixel inside the bounds, then draws a rounded outer edge and a square inner edge.
	 */
	private static void drawPanel(Graphics g, int x, int y, int w, int h, int fill, int outerEdge, int innerEdge) {
		g.setColor(fill);
		g.fillRect(x + 1, y + 1, w - 1, h - 2);
		g.setColor(outerEdge);
		g.drawRoundRect(x, y, w - 1, h - 1, 3, 3);
		g.setColor(innerEdge);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}

	private final void release() {
		this.menuItems = null;
		this.infoLines = null;
		this.counts = null;
	}
}
