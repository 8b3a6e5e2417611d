/*
 * Dialogue box that shows messages one at a time with a typewriter effect, pages of pageSize
 * lines, and a choice list mode. loadMessage takes messages[messageIndex] and splits off a speaker
 * number before the first "." when there is one. It wraps the rest into lines and resets paging
 * and typing. paint reveals a character every third frame, then draws the bubble, speaker tag,
 * page text and scroll arrows. revealOrTurnPage and advance respond to input by finishing the
 * page, turning the page or loading the next message. close resets the indexes and steps the scene
 * event. messages must be set and loadMessage called before paint, advance or revealOrTurnPage
 * read lines.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatBubble {
    public boolean active;

    public String[] messages;

    public byte messageIndex;

    public boolean showPortrait;

    public String[] choices;

    public byte choiceIndex;

    public byte mode;

    /**
     * These static fields are not final; mode is compared to the literal 0 and to CHOICE_MODE.
     */
    public static byte TEXT_MODE = 0;

    public static byte CHOICE_MODE = 1;

    private short bubbleWidth;

    private short bubbleHeight;

    private short textWidth;

    private byte pageSize;

    private short textX;

    private short scrollOffset;

    /**
     * Wrapped lines of the current message. lastLine is the index of the last one.
     */
    private String[] lines;

    private byte lastLine;

    private byte visibleLines;

    /**
     * topLine is the first line of the shown page. Typing draws lines before currentLine in full
     * and currentLine up to and including currentChar.
     */
    private byte topLine;

    private byte currentLine;

    private byte currentChar;

    private boolean canScrollUp;

    private boolean canScrollDown;

    private boolean atBottom;

    private Image arrowImage;

    private Image topLeftImage;

    private Image bottomLeftImage;

    private Image topImage;

    private Image bottomImage;

    private Image leftImage;

    private Image cursorImage;

    public Role speaker;

    private byte lineHeight = 18;

    private boolean narratorMode;

    private boolean typing;

    /**
     * Line height is at least 18 even with a smaller font. With a 14 px font the bubble is 3 × 18
     * + 10 = 64 px tall.
     */
    public ChatBubble() {
        this.lineHeight = (byte) TextUtil.font.getHeight();
        if (this.lineHeight < 18) {
            this.lineHeight = 18;
        }
        this.pageSize = 3;
        this.bubbleHeight = (short) (3 * this.lineHeight + 10);
        this.textX = 56;
        this.arrowImage = TextUtil.loadImage("/sys/arrow.ps");
        this.cursorImage = TextUtil.loadImage("/sys/cursor.ps");
    }

    public final void close() {
        this.active = false;
        this.messageIndex = 0;
        this.choiceIndex = 0;
        this.mode = 0;
        // Closing tells the game scene to advance event step 3, so the event sequence can go on
        // after the dialogue.
        GameCanvas.instance.gameScene.advanceEventStep(3);
        System.gc();
    }

    /**
     * For example, topLine 4 with pageSize 3 gives 1, and topLine 2 is clamped to 0.
     */
    public final void scrollUp() {
        this.topLine -= this.pageSize;
        if (this.topLine < 0) {
            this.topLine = 0;
        }
    }

    /**
     * When typing has reached the page's last row or the message's last line, and that line is
     * complete, the page turns by pageSize unless it already shows lastLine. Otherwise the whole
     * page is revealed at once. Example: with 7 lines and rows 0 to 2 typed, topLine becomes 3.
     */
    public final void revealOrTurnPage() {
        if (this.currentLine >= this.topLine + this.visibleLines - 1 || this.currentLine >= this.lines.length - 1) {
            if (this.currentChar >= this.lines[this.currentLine].length() - 1) {
                if (this.topLine + this.visibleLines - 1 < this.lastLine) {
                    this.topLine += this.pageSize;
                }
                if (this.topLine > this.lastLine) {
                    this.topLine = this.lastLine;
                }
                return;
            }
        }
        // Jumps typing to the last visible row, clamped to the last line, and to that row's final
        // character.
        this.currentLine = (byte) ((this.topLine + this.visibleLines) - 1);
        if (this.currentLine > this.lines.length - 1) {
            this.currentLine = (byte) (this.lines.length - 1);
        }
        this.currentChar = (byte) (this.lines[this.currentLine].length() - 1);
    }

    /**
     * Checks that the page reaches the last line and that the line typing is on is complete.
     */
    public final boolean isAtEnd() {
        if (this.topLine + this.visibleLines - 1 >= this.lastLine && this.currentChar >= this.lines[this.currentLine].length() - 1) {
            return true;
        }
        return false;
    }

    /**
     * The bubble spans the screen, and the text area is what is left to the right of textX.
     */
    public final void layoutBubble() {
        this.scrollOffset = 0;
        this.bubbleWidth = (short) GameData.screenWidth;
        this.textWidth = (short) (GameData.screenWidth - this.textX);
    }

    /**
     * A message of the form "2.Hello" names speaker roleNames[1], which is 1-based, and shows
     * "Hello". A message without "." is narration, drawn in red. A portrait loads only when
     * showPortrait is set and the speaker number is within roleFaces.
     */
    public final void loadMessage() {
        String text = null;
        if (this.messageIndex >= 0 && this.messages != null && this.messageIndex < this.messages.length) {
            text = this.messages[this.messageIndex];
        }

        this.speakerName = null;
        this.faceImage = null;
        this.narratorMode = false;
        this.textX = 5;
        int separatorIndex;
        // Only the first "." splits, and the text before it is parsed as a byte. Later dots stay
        // in the message.
        if ((separatorIndex = text.indexOf(".")) != -1) {
            byte speakerIndex = Byte.parseByte(text.substring(0, separatorIndex));
            text = text.substring(separatorIndex + 1);
            this.speakerName = GameData.roleNames[speakerIndex - 1];
            if (this.showPortrait && GameData.roleFaces != null && speakerIndex <= GameData.roleFaces.length) {
                this.faceImage = TextUtil.loadImage(GameData.roleFaces[speakerIndex - 1]);
                if (this.faceImage != null) {
                    // the text moves right of the portrait
                    this.textX = 56;
                }
            }
        } else {
            this.narratorMode = true;
            this.textX = 5;
        }

        // Must run after textX is set, since textWidth derives from it. On a 176 px screen with a
        // portrait, textWidth is 120 and lines wrap at 112 px.
        this.layoutBubble();
        if (text != null) {
            this.lines = TextUtil.wrapText(text, (int) (this.textWidth - 8));
            this.lastLine = (byte) (this.lines.length - 1);
        }

        // Every new message starts on its first page and types from its first character, in a
        // box of three text rows again after a choice prompt has resized it.
        this.bubbleHeight = (short) (3 * this.lineHeight + 10);
        this.visibleLines = this.pageSize;
        this.mode = 0;
        this.topLine = 0;
        currentLine = topLine;
        currentChar = 0;
        typing = true;
    }

    private String speakerName;

    /** the portrait of the line's speaker, or null */
    private Image faceImage;

    public final void paint(Graphics g) {
        if (!active)
            return;
        // reveal one more character every third frame
        if ((GameCanvas.instance.frameIndex % 3) == 0 && typing) {
            // After a line is complete, typing moves on only within the visible window. It waits
            // at the bottom of the page until revealOrTurnPage or advance moves it on.
            if (currentChar < lines[currentLine].length() - 1) {
                currentChar++;
            } else if (currentLine < topLine + visibleLines - 1 && currentLine < lines.length - 1) {
                currentLine++;
                currentChar = 0;
            }
            // Typing stops once the last character of the last line is shown. advance sets it
            // again after a page turn.
            if (currentLine >= lines.length - 1 && currentChar >= lines[lines.length - 1].length() - 1) {
                typing = false;
            }
        }

        // The bubble sits at the top of the screen unless the party leader is in the upper half.
        // In that case it moves to the bottom, for example to y 140 on a 208 px screen with a 64
        // px bubble.
        int top = 0;
        if (((Sprite) GameData.party[0]).y < GameData.screenHeight / 2)
            top = GameData.screenHeight - bubbleHeight - 4;
        // All drawing below uses bubble-relative coordinates. The translate is undone at the end
        // of paint.
        g.translate(0, top);
        // The listed phone models get a plain double rounded rectangle instead of the tiled image
        // frame.
        if (GameMIDlet.self.phonemodel.equals("E398") || GameMIDlet.self.phonemodel.equals("L7") || GameMIDlet.self.phonemodel.equals("K1") || GameMIDlet.self.phonemodel.equals("L6") || GameMIDlet.self.phonemodel.equals("N6230i")) {
            g.setColor(0xe5d081);
            g.fillRoundRect(0, 0, GameData.screenWidth, bubbleHeight, 6, 6);
            g.setColor(122, 89, 39);
            g.drawRoundRect(1, 1, GameData.screenWidth - 3, bubbleHeight - 2, 6, 6);
            g.drawRoundRect(3, 3, GameData.screenWidth - 7, bubbleHeight - 6, 6, 6);
        } else {
            drawChatBubble(g, 1, 1, (short) (GameData.screenWidth - 2), bubbleHeight);
        }
        GameMIDlet.self.phonemodel.equals("W958C");
        if (mode == 0) {
            if (faceImage != null) {
                // the portrait is centred in the 56 px left of the text
                g.drawImage(faceImage, 30, bubbleHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (speakerName != null) {
                // The name tag goes just below the bubble. When the bubble is at the bottom (top >
                // 0), it goes just above it so it stays on screen.
                int i2 = bubbleHeight + 2;
                if (top > 0)
                    i2 = -TextUtil.fontHeight - 3;
                g.setColor(0xe5d081);
                g.fillRect(1, i2, TextUtil.font.stringWidth(speakerName) + 8, (int) (TextUtil.fontHeight + 4));
                g.setColor(122, 89, 39);
                g.drawRect(1, i2, TextUtil.font.stringWidth(speakerName) + 8, (int) (TextUtil.fontHeight + 4));
                TextUtil.drawOutlinedString(g, speakerName, 5, i2 + 2, 0, 0xffffff, 20);
            }

            if (narratorMode)
                g.setColor(0xff0000);
            else
                g.setColor(0x074C0C);
            // Only the page's rows are drawn, at y = 5 + lineHeight × row within the page. Lines
            // after currentLine are not drawn yet.
            for (int i = this.topLine; i < this.topLine + this.visibleLines; i++) {
                if (this.lines == null || i >= this.lines.length) {
                    continue;
                }

                if (i < this.currentLine) {
                    if (this.lines != null)
                        g.drawString(this.lines[i], this.textX + 5, 5 + this.lineHeight * (i - this.topLine), 20);
                } else if (i == this.currentLine) {
                    if (this.lines != null)
                        g.drawString(this.lines[i].substring(0, this.currentChar + 1), this.textX + 5, 5 + this.lineHeight * (i - this.topLine), 20);
                }
            }
            // The arrow flags are recomputed on each paint from topLine. canScrollDown and
            // atBottom always end up opposite.
            if (this.topLine > 0) {
                this.canScrollUp = true;
            }
            if (this.topLine + this.visibleLines - 1 < this.lastLine) {
                this.canScrollDown = true;
                this.atBottom = false;
            }
            if (this.topLine == 0) {
                this.canScrollUp = false;
            }
            if (this.topLine + this.visibleLines - 1 >= this.lastLine) {
                this.canScrollDown = false;
                this.atBottom = true;
            }

            if (this.canScrollUp) {
                // The arrow image holds three 11 by 7 cells at x 0, 11 and 22: up, down and end of
                // message. Anchor 3 centres each cell at the given point.
                g.drawRegion(this.arrowImage, 0, 0, 11, 7, 0, this.bubbleWidth / 2, 3, 3);
            }
            if (this.canScrollDown) {
                g.drawRegion(this.arrowImage, 11, 0, 11, 7, 0, this.bubbleWidth / 2, this.bubbleHeight, 3);
            }

            if (this.atBottom) {
                g.drawRegion(this.arrowImage, 22, 0, 11, 7, 0, this.bubbleWidth / 2, this.bubbleHeight, 3);
            }
        } else if (mode == CHOICE_MODE) {
            // Choice mode resizes the bubble to one font row per choice plus 10. loadMessage
            // restores three rows.
            if (choices != null)
                bubbleHeight = (short) (choices.length * TextUtil.font.getHeight() + 10);
            for (int i = 0; choices != null && i < choices.length; i++) {
                // The selected choice is drawn outlined and the others plain black. All start half
                // a sample glyph's width left of x 15.
                if (i == choiceIndex) {
                    if (choices != null && choices[i] != null)
                        TextUtil.drawOutlinedString(g, choices[i], 15 - TextUtil.font.stringWidth("字") / 2, 5 + i * TextUtil.font.getHeight(), 0, 0xffffff, 20);
                } else if (choices != null && choices[i] != null) {
                    g.setColor(0);
                    g.drawString(choices[i], 15 - TextUtil.font
                            .stringWidth("字") / 2, 5 + i * TextUtil.font.getHeight(), 20);
                }
            }
            // The cursor is anchored at its top-right, so it sits just left of the selected row's
            // text start.
            if (cursorImage != null)
                g.drawImage(cursorImage, 15 - TextUtil.font
                        .stringWidth("字") / 2, 7 + choiceIndex * TextUtil.font.getHeight(), 24);
        }

        g.translate(0, -top);
    }

    /**
     * If the page is not fully typed, this jumps to the end of the page, and typing resumes only
     * when lines remain below. Otherwise it loads the next message. On the last message nothing
     * changes, and closing is left to the caller.
     */
    public final void advance() {
        if (this.currentLine < this.topLine + this.visibleLines - 1 && this.currentLine < this.lines.length - 1 || this.currentChar < this.lines[this.currentLine].length() - 1) {
            this.currentLine = (byte) ((this.topLine + this.visibleLines) - 1);
            if (this.currentLine > this.lines.length - 1) {
                this.currentLine = (byte) (this.lines.length - 1);
            }
            this.currentChar = (byte) (this.lines[this.currentLine].length() - 1);
            // Typing goes on after a page turn while lines remain below this page.
            typing = this.currentLine < this.lines.length - 1;
            return;
        }
        if (this.messageIndex < this.messages.length - 1) {
            this.messageIndex += 1;
            if (this.messageIndex > this.messages.length - 1) {
                this.messageIndex = (byte) (this.messages.length - 1);
            }
            this.topLine = 0;
            this.loadMessage();
        }
    }

    /**
     * Edge images load once on first use and are kept. The frame is a filled background with 5 px
     * edge tiles. The right edge and right corners reuse the left pieces mirrored (transform 2)
     * and anchored by their right side at x + w.
     */
    void drawChatBubble(Graphics g, int x, int y, short w, short h) {
        if (topLeftImage == null) {
            topLeftImage = TextUtil.loadImage("/sys/chat/leftTopC.ps");
        }
        if (bottomLeftImage == null) {
            bottomLeftImage = TextUtil.loadImage("/sys/chat/leftbottomC.ps");
        }
        if (topImage == null) {
            topImage = TextUtil.loadImage("/sys/chat/toph.ps");
        }
        if (bottomImage == null) {
            bottomImage = TextUtil.loadImage("/sys/chat/bottomh.ps");
        }
        if (leftImage == null) {
            leftImage = TextUtil.loadImage("/sys/chat/leftv.ps");
        }
        g.setColor(0xe5d081);
        g.fillRect(x, y, w, h);
        // Tiles are placed every 5 px. A 174 px width gives 34 tiles covering 170 px.
        for (short j = 0; j < (short) (w / 5); j++) {
            g.drawImage(this.topImage, x + j * 5, y, 20);
            g.drawImage(this.bottomImage, x + j * 5, y + h, 36);
        }
        for (short i = 0; i < (short) (h / 5); i++) {
            g.drawImage(this.leftImage, x, y + i * 5, 20);
            g.drawRegion(this.leftImage, 0, 0, this.leftImage.getWidth(), this.leftImage.getHeight(), 2, x + w, y + i * 5, 24);
        }
        g.drawImage(this.topLeftImage, x, y, 20);
        g.drawRegion(this.topLeftImage, 0, 0, this.topLeftImage.getWidth(), this.topLeftImage .getHeight(), 2, x + w, y, 24);
        g.drawImage(this.bottomLeftImage, x, y + h, 36);
        g.drawRegion(this.bottomLeftImage, 0, 0, this.bottomLeftImage.getWidth(), this.bottomLeftImage .getHeight(), 2, x + w, y + h, 40);
    }

}
