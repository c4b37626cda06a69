package de.dranorex.gui;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import de.dranorex.event.ComponentActionListener;
import de.dranorex.event.TextInputListener;
import de.ixmevo.misc.AppState;

/**
 * User input area.
 */
public final class TextInputField extends Widget implements ComponentActionListener
{

 public boolean cursorSteady = true;

 public boolean cursorBlinkOn = false;

 /**
  * True when the whole text is treated as selected
  */
 private boolean textSelected = false;

 /**
  * When true, component will reposition on next paint
  */
 private boolean positionDirty = true;

 private Timer    multiTapTimer  = null;
 private MultiTapTimeoutTask multiTapTask = null;
 /**
  * Starts outside the key index range -1..11, so the first keypad press always counts as a new
  * key.
  */
 private int      lastKeyIndex   = -1000;
 private  int    charIndex      = 0;
 private StringBuffer text = new StringBuffer();
 private BlinkTimer caret = new BlinkTimer(this);
 private TextInputListener inputListener = null;
 private Font font = Font.getDefaultFont();
 private int mode   = 0;
 private int textColor   = 0;
 private int inputType = 0;
 private TextLabel modeLabel = null;

 /**
  * When true, existing text is marked selected when the field gets activated
  */
 private boolean selectOnActivate = true;

 /**
  * Floating-point value user can enter into field
  */
 private boolean decimalEnabled = false;

 /**
  * TRUE when last key entered will change with next input
  */
 public boolean pendingKey = false;

 /**
  * True while the field accepts key input
  */
 private volatile boolean active = false;

 /**
  * Masking makes field show asterisks instead of typed characters
  */
 private boolean masked = false;

 /**
  * TRUE makes the field follow its focus state on paint
  */
 private boolean autoActivate = true;

 private int      maxLength = 1000;

 private char decimalChar = '.';

 private int   lastDigit = -1;

 private GridContainer symbolPopup = null;

 private boolean compactSymbols = false;

 static public int MODE_LOWER = 0;
 static public int MODE_UPPER = 1;
 static public int MODE_SYMBOLS = 2;
 static public int MODE_NUMERIC = 3;
 static public int MODE_FULL_KEYBOARD = 4;

/**
 * @param inputType one of the MODE_ input type constants
 * @param mode initial input mode
 * @param width field width
 * @param height field height, or 0 or less for a height based on the font
 */
 public TextInputField(int inputType, int mode, int width, int height)
 {
  super(0xffffff, 0xffffff);
  active = false;
  if(height <= 0)
   setHeight( Math.max(font.getHeight() + 4, 20) );
  else
   setHeight( height );
  this.mode = mode;
  setWidth(width);
  this.inputType = inputType;
 } // constructor

 /**
  * Gets a character from the group of characters associated with a key press
  * from the character table of the input type.
  *
  * @param index
  * @return Character enqueued into input area
  */
 private char cycleCharForKey(int index)
 {

  // Index -1 returns '?' and leaves the multi-tap state unchanged.
  if(index == -1)
  {
   // Invalid selection
   return '?';
  } // if

  // A different key restarts the cycle at the first character of its table row.
  if(index != lastKeyIndex)
  {
   cursorSteady = true;
   lastKeyIndex = index;
   charIndex = 0;
  } // if index != lastkey index
  else
  {
   // Continuing the press of same key
   if(!cursorSteady)
   {
    // Same key pressed again before the timeout: take the next character
    if(charIndex < (CharTables.tableFor(inputType)[index]).length - 1)
    {
     charIndex++;
    } // if charindex < length - 1
    else
    {
     charIndex = 0;
    } // else char index > length
   } // if !cursorSteady
   else
   {
    // The same key after the timeout starts a new character at index 0.
    charIndex = 0;
   } // else cursor steady
  } // else same key index as last

  // Case comes from upperCase, not from the table, so a table's own letter case is ignored.
  if(!upperCase)
   return Character.toLowerCase(CharTables.tableFor(inputType)[lastKeyIndex][charIndex]);
  else
   return Character.toUpperCase(CharTables.tableFor(inputType)[lastKeyIndex][charIndex]);
 } // cycleCharForKey

 /**
  * Schedules the multi-tap timeout after a key press
  */
 private void startMultiTapTimeout()
 {
  // Cancels any earlier timeout so only one is pending; each press gets a new Timer whose task
  // runs once after 1000 ms.
  stopMultiTapTimeout();
  multiTapTask = new MultiTapTimeoutTask(this);
  multiTapTimer = new Timer();
  multiTapTimer.schedule(multiTapTask, 1000L);
  // Marks the character just typed as pending, so the next press of the same key replaces it.
  cursorSteady = false;
  pendingKey = true;
 } // startMultiTapTimeout

 /**
  * Marks field as active to accept keypresses, or as passive.
  *
  * @param activate
  */
 synchronized public final void setActive(boolean activate)
 {
  // Only a change of state goes on, so selection and listener calls happen just on transitions.
  if((isActive() && activate) || (!isActive() && !activate)) return;
  if(activate)
  {
   // Entering activation: keep field with text in selected state
   if(getText().length() > 0 && selectOnActivate)
   {
    setSelected(true);
   }
   // If starting the caret or the listener throws, the field stays inactive with the caret
   // stopped.
   try
   {
    caret.start();
    if(inputListener != null)
    {
     inputListener.onInputActivated(this);
    } // if controller supplied
   } // try
   catch(Throwable t)
   {
    active = false;
    caret.stop();
    t.printStackTrace();
    return;
   } // catch
  } // if activating field
  else
  {
   setSelected(false);
   caret.stop();
   // active still holds the old value here because it is assigned only below.
   if(inputListener != null && isActive())
    inputListener.onInputDeactivated();
  } // if deactivating
  // Assigned after the listener calls, so they still see the previous state.
  active = activate;
  if(isActive())
   updateModeLabel();
 } // setActive

 public final boolean isActive()
 {
  return active;
 }

 /**
  * Enables or disables decimal keys and period character
  */
 public final void setDecimalEnabled(boolean decimalEnabled)
 {
  this.decimalEnabled = decimalEnabled;
 } // setDecimalEnabled

 /**
  * Sets the decimal separator character
  */
 public final void setDecimalChar(char decimal)
 {
  decimalChar = decimal;
 } // setDecimalChar

 /**
  * Stops timer and makes the cursor steady
  */
 private void stopMultiTapTimeout()
 {
  if(multiTapTimer != null)
  {
   multiTapTimer.cancel();
   multiTapTimer = null;
   multiTapTask = null;
  } // if
  cursorSteady = true;
 } // stopMultiTapTimeout

 /**
  * Makes field treat existing text as selected every time it's activated.
  *
  * @param select
  */
 public final void setSelectOnActivate(boolean select)
 {
  selectOnActivate = select;
 } // setSelectOnActivate


 /**
  * Inserts new character at the caret, or replaces the character before the caret.
  * @param newText single character to add
  * @param replace TRUE when character before the caret should be overwritten by newText
  */
 private void insertChar(char newText, boolean replace)
 {
  if(text == null) return;

  char ch;

  // A selected text is replaced as a whole by the typed character.
  if(isTextSelected())
  {
   // Text is selected, so remove everything and enter the character
   setText("");
   setSelected(false);
  } // isTextSelected

  // At maxLength the character is dropped without notice, for a replace as well.
  if(text.length() >= maxLength)
  {
   // Text is at its maximum length
   return;
  } // if bufSize reached max text length

  // The caret position counts characters; the caret x is in pixels.
  int pos = caret.getPosition();

  if(text.length() == 0)
  {
   text.append(newText);
   caret.setPosition(1);
   caret.setX(getX() + font.charWidth(newText));
  } // if textlen == 0
  else if(replace)
  {
   // Replace the character before the caret
   ch = text.charAt(pos - 1);
   // Masked text shows '*' for every character, so the width and the caret x do not change on
   // replace.
   if(!masked)
   {
    caret.setX(caret.getX() - font.charWidth(ch));
    caret.setX(caret.getX() + font.charWidth(newText));
   } // if masked
   text.setCharAt(pos - 1, newText);
  } // if replace_char true
  else
  {
   text.ensureCapacity(text.length() + 1);
   text.insert(pos, newText);
   caret.setX(caret.getX() + font.charWidth( (masked) ? '*' : newText));
   caret.setPosition(caret.getPosition() + 1);
  }

  // Keeps the caret inside the right edge by pulling it back two character widths; the text
  // scrolls left in paint.
  if(caret.getX() >= (getX() + getWidth() - 5))
    caret.setX(caret.getX() - (2*font.charWidth( (masked) ? '*' : newText)));

  if(inputListener != null) inputListener.onTextChanged(this);
  repaintArea();
 } // insertChar

 /**
  * Deletes an existing character before cursor, if string length > 0 else returns
  * without error. However when length > 0, caret position is moved back one spot
  * and x coordinate is update.
  */
 private void deleteBackward()
 {
  char ch;
  if(text == null) return;

  if(isTextSelected())
  {
   setText("");
   setSelected(false);
  } // if isTextSelected

  if(text.length() <= 0) return;

  // Ends any pending multi-tap, so the next press of the same key starts a new character.
  stopMultiTapTimeout();

  int start = caret.getPosition();

  start--;

  // Caret at position 0: nothing to delete.
  if(start < 0)
  {
   // Caret is already at the start
   caret.setPosition(0);
   return;
  } // if start < 0

  // Clamps to the last character when the caret position points past the text.
  if(start > (text.length() -1)) start = (text.length() -1);
  ch = (masked) ? '*' : text.charAt(start);
  text.deleteCharAt(start);

  caret.setPosition(start);
  caret.setX(caret.getX() - font.charWidth(ch));

  // Near the left edge, the caret x is rebuilt from the width of the text before the caret, then
  // pulled back until it is inside the right edge.
  if(caret.getX() <= (getX() + 5))
  {
   // Recompute caret x from the text before the caret
   caret.setX(getX() + 1);
   if(text.length() > 0 && caret.getPosition() > 0) {

    String sub = text.toString().substring(0, caret.getPosition());
    caret.setX(caret.getX() + font.stringWidth(sub));

    int idx = sub.length() - 1;
    while(caret.getX() >= (getX() + getWidth()))
    {
     ch = sub.charAt(idx--);
     caret.setX(caret.getX() - font.charWidth(ch));
     // Keeps idx in range so the loop can step back one character at a time until x is inside.
     if(idx < 0) idx = 0;
    } // while x passed length
   } // if textlen > 0

  } // if x <= left edge
  if(inputListener != null) inputListener.onTextChanged(this);
  repaintArea();
 } // deleteBackward

 /**
  * Moves caret left if the field has text and caret is not at the start, else method has no effect.
  */
 private void moveLeft()
 {
  if(text == null) return;

  if(isTextSelected()) setSelected(false);

  if(text.length() <= 0) return;

  int pos = caret.getPosition();

  pos--;

  if(pos < 0) return;

  // Ends any pending multi-tap, so the next press of the same key starts a new character at the
  // new caret position.
  stopMultiTapTimeout();

  char ch = (masked) ? '*' : text.charAt(pos);

  caret.setPosition(pos);
  caret.setX(caret.getX() - font.charWidth(ch));
  // Keeps the caret x from going left of the field.
  if(caret.getX() < getX()) caret.setX(getX());
  // Shows the caret right away after a move instead of waiting for the blink.
  cursorBlinkOn = true;

  repaintArea();

  if(inputListener != null) inputListener.onCaretMoved(this);
 } // moveLeft

 /**
  * Moves caret right if caret is not at the end of the text, else method has no effect.
  */
 private void moveRight()
 {

  if(text == null) return;

  if(isTextSelected()) setSelected(false);

  int pos = caret.getPosition();

  pos++;
  // The caret can go up to text.length(), after the last character, but not past it.
  if(pos > text.length()) return;

  // Ends any pending multi-tap, as moveLeft does.
  stopMultiTapTimeout();

  char ch = (masked) ? '*' : text.charAt(pos-1);

  caret.setPosition(pos);
  caret.setX(caret.getX() + font.charWidth(ch));
  // Near the right edge, x stays put while the caret position still moves; paint then shifts the text.
  if(caret.getX() >= (getX() + getWidth() - 5))
  {
   caret.setX(caret.getX() - font.charWidth(ch));
  }  // if caret x passed len

  cursorBlinkOn = true;
  repaintArea();

  if(inputListener != null) inputListener.onCaretMoved(this);
 } // moveRight

 public final String getText()
 {
  if(text == null) return "";
  return text.toString();
 } // getText

 public final int getMode()
 {
  return mode;
 } // getMode


 /**
  * Rescales the field; caret is repositioned on next paint
  */
 public final void rescale(int oldWidth, int oldHeight, int screenWidth, int screenHeight)
 {
  super.rescale(oldWidth, oldHeight, screenWidth, screenHeight);
  if(caret != null)
  {
   // The caret x becomes relative to the field; the next paint adds the new x back through
   // positionDirty.
   caret.setX(caret.getX() - this.getX()); // Made relative again, next paint adds x
   positionDirty = true;
  } // if caret != null

  // An open palette is rebuilt to fit the new width; a closed one stays closed.
  if(symbolPopup != null)
  {
   symbolPopup = null;
   symbolPopup = createCompactPalette();
  } // if popup != null
 } // rescale

 public final void setCompactSymbols(boolean compact)
 {
  compactSymbols = compact;
 }

 /**
  * Creates a gridcontainer with a symbol palette that user can navigate and enter symbols into field.
  */
 private GridContainer createSymbolPalette()
 {
  char[] chars = {
   '.', ',', '?', '!', '1', '@', '`', '-', '_', '(', ')', ':', ';', '&',
   '/', '%', '*', '#', '+', '<', '=', '>', '\"', '$', 0x20ac, 0x00a3, 0x00a5, 0x00a7, 0x00a2, 0x007e,
   0x00f8, 0x00f7, 0x00d7, 0x00b1, 0x00a4, 0x00a6, 0x00a8, 0x00a9, 0x00aa, 0x00ac, 0x0020, 0x00ae, 0x00af, 0x00b0,
   0x00b2, 0x00b3, 0x00b4, 0x00b5, 0x00b6, 0x2022, 0x00b8, 0x00b9, 0x00ba, 0x00bc, 0x00bd, 0x00be, '^'
  };

  // cellSize is 1.5 times the font height; a 14 px font gives 21.
  int fontHeight = font.getHeight(),
   cellSize = 3 * fontHeight / 2;

  // Example: width 200 and "ABC" 30 px wide give (200 - 30 - 2) / 21 = 8; the 57 symbols then need
  // 7 + 1 = 8 rows. Width must leave at least one cellSize, or columns is 0 and
  // the division throws.
  int columns = (getWidth() - font.stringWidth("ABC") - 2) / cellSize;
  int rows = (chars.length) / columns,
   remainder = ((chars.length % columns) > 0) ? 1 : 0;

  GridContainer palette = new GridContainer(columns, rows + remainder);

  palette.setWidth( getWidth() - font.stringWidth("ABC") - 2);
  palette.setHeight(cellSize * 4);
  palette.setFillColor(0xffffff);
  palette.setBorderColor(0x000099ff);
  palette.setListener(this);
  palette.setSpacing(0);
  palette.setBarAlign(Graphics.TOP);

  TextLabel label = null;
  StringBuffer sb;

  for(int i = 0; i < chars.length; i++)
  {
   sb = new StringBuffer();
   sb.append(chars[i]);

   label = new TextLabel(sb.toString(), 0, -1, font, cellSize);

   label.setHeight(cellSize);
   label.focusColor = 0xffffff;
   label.setSelectedImageOffset(0, 0x808080, 200);
   label.setAlignment(2);
   label.setFocusable(true);

   palette.addCell(label);
  } // for

  return palette;
 } // createSymbolPalette

 /**
  * Creates a single-row symbol palette, or the full palette when compact symbols are off
  */
 private GridContainer createCompactPalette()
 {
  // With compact symbols off, this returns the full palette.
  if(!compactSymbols) return createSymbolPalette();

  char[] chars = {
   '.', ',', '?', '!', '1', '@', '`', '-', '_', '(', ')', ':', ';', '&',
   '/', '%', '*', '#', '+', '<', '=', '>', '\"', '$', 0x20ac, 0x00a3, 0x00a5, 0x00a7, 0x00a2, 0x007e,
   0x00f8, 0x00f7, 0x00d7, 0x00b1, 0x00a4, 0x00a6, 0x00a8, 0x00a9, 0x00aa, 0x00ac, 0x0020, 0x00ae, 0x00af, 0x00b0,
   0x00b2, 0x00b3, 0x00b4, 0x00b5, 0x00b6, 0x2022, 0x00b8, 0x00b9, 0x00ba, 0x00bc, 0x00bd, 0x00be, '^'
  };

  int fontHeight = font.getHeight(),
   cellSize = 3 * fontHeight / 2;

  int columns = chars.length;
  GridContainer palette = new GridContainer(columns, 1);

  palette.setWidth( getWidth() - font.stringWidth("ABC") - 2);
  // One cell high, with 4 px extra for the border.
  palette.setHeight(cellSize + 4);
  palette.setFillColor(0xffffff);
  palette.setBorderColor(0x000099ff);
  palette.setListener(this);
  palette.setSpacing(2);
  palette.setBarAlign(Graphics.TOP);

  TextLabel label = null;
  StringBuffer sb;

  for(int i = 0; i < chars.length; i++)
  {
   sb = new StringBuffer();
   sb.append(chars[i]);

   label = new TextLabel(sb.toString(), 0, -1, font, cellSize);

   label.setHeight(cellSize);
   label.focusColor = 0xffffff;
   label.setSelectedImageOffset(0, 0x808080, 200);
   label.setAlignment(2);
   label.setFocusable(true);

   palette.addCell(label);

  } // for

  return palette;
 } // createCompactPalette

 /**
  * Inserts the first character of the chosen label (cell) into text and closes the palette.
  * @param component
  */
 public final void onComponentAction(Widget component)
 {
  TextLabel label = null;
  String labelText = null;

  // Only a label inserts its first character; any other action just closes the palette.
  if(component != null && component instanceof TextLabel)
  {
   label = (TextLabel)component;
   labelText = label.getText();
  if(labelText.length() > 0)
  {
    insertChar(labelText.charAt(0), false);
   } // if len > 0
  } // if type = label and component not null

  symbolPopup = null;
  requestRepaint();

 } // onComponentAction

 /**
  * Text is set in the editor.
  * @param t Text is set in the area, sliced to maxlength
  */
 public final synchronized void setText(String t)
 {
  text = null;

  // Text longer than maxLength is cut; with maxLength 5, "abcdefg" becomes "abcde".
  // The caret and its x below are then taken from the cut text.
  if(t.length() >= maxLength)
    t = t.substring(0, maxLength);
  text = new StringBuffer(t);

  if(t.length() > 0)
  {
   caret.setPosition(t.length());
   // While positionDirty is set, the caret x stays relative to the field and paint adds x; otherwise it
   // is absolute, with a 5 px margin.
   if(positionDirty){
    caret.setX(font.stringWidth(t));
   }  // if positionDirty
   else
   {
    caret.setX(getX() + 5 + font.stringWidth(t));
   } // else actual x

   int idx = t.length() - 1;
   // Pulls the caret back one character width at a time until it is 5 px inside the right edge.
   while(caret.getX() >= (getX() + getWidth() - 5))
   {
    char ch = t.charAt(idx--);
    caret.setX(caret.getX() - font.charWidth(ch));
    if(idx < 0) idx = 0;
   } // while x passed length

  } // if textlen > 0
  else
  {
   caret.setPosition(0);
   caret.setX(getX() + 5);
  } // else text length = 0

  // Selection is left unchanged and no repaint is requested here.
  if(inputListener != null) inputListener.onTextChanged(this);

 } // setText

 /**
  * Returns true when text is treated as fully selected, so that the next typed character replaces it
  * @return b
  */
 public final boolean isTextSelected()
 {
  return textSelected;
 }

 /**
  * Makes field treat the text as selected, so that the next typed character replaces it
  *
  * @param sel B New state.
  */
 public final void setSelected(boolean sel)
 {
  this.textSelected = sel;
 } // setSelected

 public final void setMaxLength(int max)
 {
  this.maxLength = max;
 } // setMaxLength

 public final void setMode(int m)
 {
  mode = m;
  updateModeLabel();
 } // setMode

 /**
  * Replaces the pending multi-tap character with the digit of the last key,
  * or opens the symbol palette when the last key was the symbol key.
  */
 final void commitPendingKey()
 {
  // Only lower-case multi-tap mode with a recorded key; the pending character before the caret
  // becomes the digit itself, so a pending 'a' from key '2' becomes '2'.
  if(pendingKey && mode == 0 && lastDigit != -1)
  {
   // The clear key deletes the pending character and opens the symbol palette instead.
   if(lastDigit == AppState.clearKey)
   {
    deleteBackward();
    symbolPopup = createCompactPalette();
    requestRepaint();
    return;
   }  // if C

   insertChar(String.valueOf(lastDigit).charAt(0),true);
   pendingKey = false;
  } // if pendingKey and mode == lower and lastDigit set
 } // commitPendingKey

 /**
  * Shows the current input mode and case on the mode label.
  */
 private void updateModeLabel()
 {
  if(modeLabel == null) return;

  // Only modes 5 and 0 update the label; in other modes it keeps its text.
  switch(mode)
  {
   case 5 :
    modeLabel.setText("123");
    break;
   case 0 :
   {
    modeLabel.setText( (upperCase) ? "ABC" : "abc");
    break;
   } // case mode lower
   default:
    // Nothing to do
  } // switch
 }

 /**
  * Assigns a label that updates on changes to control state.
  * @param label
  */
 public final void setModeLabel(TextLabel label)
 {
  modeLabel = label;
 }

 /**
  * Returns the caret position in characters.
  */
 public final int getCaretPosition()
 {
  if(caret != null) return caret.getPosition();
  else return 0;
 } // getCaretPosition

 /**
  * Draws the text, caret, selection and pending character, and the symbol palette when open.
  *
  * @param g
  * @param x
  * @param y
  */
 public final void paint(ScrollableCanvas container, Graphics g, int x, int y, boolean hasFocus)
 {
  int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
  Font saveFont = g.getFont();
  int saveColor = g.getColor();
  int cursorX = 0;

  if(positionDirty)
  {
   // Caret x is kept relative to the field until the next paint adds x
   caret.setX(caret.getX() + x);
   positionDirty = false;
  } // positionDirty

  // Leading text is drawn right-aligned and trailing text left-aligned at cursorX, so the caret x
  // fixes where the text sits, and text beyond the clip scrolls out of view.
  cursorX = caret.getX() + 5;
  int textY = y + (getHeight() - font.getHeight()) / 2;

  super.paint(container, g, x, y, hasFocus);
  g.clipRect(x + 1, y + 1, getWidth() - 2, getHeight() - 2);
  g.setFont(font);

  // Focus decides activation on every paint, which starts or stops the caret.
  if(autoActivate){
   if(hasFocus) setActive(true);
   else setActive(false);
  } // if autoactivate

  if(this.text != null) {

   if(text.length() > 0) {

    String txt = text.toString();

    int cursorPos = caret.getPosition();

    if(cursorPos < 0) cursorPos = 0;

    String leadingText = (masked) ? maskText(txt.substring(0, cursorPos)) : txt.substring(0, cursorPos);
    String trailingText = (masked) ? maskText(txt.substring(cursorPos)) : txt.substring(cursorPos);

    if(isTextSelected()) {

     int selY = textY;
     int selX = x + 5;
     int selWidth = (font.stringWidth( (masked) ? maskText(txt) : txt )) + 5;
     int selHeight = font.getHeight();

     g.setColor(0x000C1DF3);
     g.fillRect(selX, selY, selWidth, selHeight);
    } // textSelected

    if(leadingText.length() > 0) {

     g.setFont(font);
     g.setColor( (isTextSelected()) ? -1 : textColor);
     g.drawString(leadingText, cursorX, textY, Graphics.RIGHT | Graphics.TOP);

    } // if there's a leading string

    // The pending multi-tap character is drawn highlighted in place of the normal glyph.
    if(!cursorSteady && leadingText.length() > 0) {

     // Highlight the pending multi-tap character
     char ch = text.charAt(leadingText.length() - 1);
     int w = g.getFont().charWidth(ch);

     g.setColor(0x00150AF6);
     g.fillRect(cursorX - w, textY, w, g.getFont().getHeight());

     g.setColor(-1);
     g.setFont(font);
     g.drawChar(ch, cursorX - w, textY, Graphics.LEFT | Graphics.TOP);

    } // if !cursorSteady

    // The caret line is drawn only with no pending character and the blink turned on.
    if(isActive() && cursorSteady && cursorBlinkOn) {

     g.setColor(0);
     g.drawLine(cursorX, y + 2, cursorX, y + getHeight() - 4);

    } // if active && cursorSteady && cursorBlinkOn

    if(trailingText.length() > 0) {

     g.setFont(font);
     g.setColor( (isTextSelected()) ? -1 : textColor);
     g.drawString(trailingText, cursorX, textY, Graphics.LEFT | Graphics.TOP);

    } // if there's a trailing string

   } // if textlen > 0
   else {

    if(isActive() && cursorSteady && cursorBlinkOn) {
     g.setColor(0);
     g.drawLine(cursorX, y + 2, cursorX, y + getHeight() - 4);
    } // if active && cursorSteady && cursorBlinkOn

   } // else text length = 0

  } // text null==false

  // Restores clip, font and color for later widgets; the palette is painted after this so it can
  // sit above the field, outside the field's clip.
  g.setClip(clipX, clipY, clipWidth, clipHeight);
  g.setFont(saveFont);
  g.setColor(saveColor);

  if(symbolPopup != null && isActive()) {
    symbolPopup.paint(container,g,x, y - symbolPopup.getHeight() + 1, false);
  }

 } // paint

 /**
  * Creates a string of asterisks as long as the given string.
  *
  * @param s
  * @return
  */
 private static String maskText(String s)
 {
  String dots = "";
  for(int k = 0; k < s.length(); k++) dots = dots.concat("*");
  return dots;
 } // maskText

 public final void setListener(TextInputListener listener)
 {
  this.inputListener = listener;
 } // setListeners

 /**
  * Sets the text font and grows the field height to fit it.
  */
 public final void setFont(Font f)
 {
  if(f != null)
  {
   font = f;
   // Height only grows, to font height plus 4.
   setHeight( Math.max(f.getHeight() + 4, getHeight() ));
  } // if font notnull
 } // setFont

 /**
  * Prevents character from appearing in editor area, replacing lit characters with asterisks.
  */
 public final void setMasked(boolean mask)
 {
  masked = mask;
 } // setMasked


 /**
  * When true, the field is activated or deactivated on paint according to its focus.
  */
 public final void setAutoActivate(boolean autoActive)
 {
  autoActivate = autoActive;
 } // setAutoActivate

 private static boolean isPrintableChar(int keyCode)
 {
  // Covers the ASCII digits as well, so digits count as printable.
  if(keyCode >= 32 && keyCode <= 255)
   return true;

  return false;
 } // isPrintableChar

 private static boolean isDigitChar(int keyCode)
 {
  // Dot and asterisk are excluded
  if(keyCode >= 48 && keyCode <= 57) return true;

  return false;
 } // isDigitChar

 private boolean upperCase = false;

 /**
  * Handles key presses for the full keyboard input type
  *
  * @param keyCode
  * @return
  */
 private final boolean handleFullKeyboardKey(int keyCode)
 {
  // Returns false on empty text so the caller can use the key for something else.
  if(keyCode == 8 || keyCode == -11 || keyCode == AppState.fireKey) {

   // Backspace deletes a character before caret
   if(getText().length() > 0)
   {
    deleteBackward();
    return true;
   } // if getText len > 0
   else
    return false;
  } // if delete keys
  else if(keyCode == AppState.clearKey && (mode == 0 || (mode == 5 && decimalEnabled)))
  {
   symbolPopup = createCompactPalette();
   requestRepaint();
   return true;
  } // if symbol key

  if(isPrintableChar(keyCode))
  {

   // Mode 5 lets only digits and an enabled decimal char through; what passes goes on to the
   // shared insert below.
   if(mode == 5)
   {
    // Only numbers, and the decimal char when enabled, are allowed
    if(isDigitChar(keyCode) || ((char)keyCode == decimalChar && decimalEnabled))
    {

     if(decimalEnabled)
     {
      int pos = getText().indexOf(decimalChar);

      // At most two digits after the decimal char, right of it: "12.5" has pos 2 and length 4, so
      // 2 <= 1 is false and input is allowed; "12.50" gives 2 <= 2, so input is rejected.
      if( (pos >= 0 &&     // decimal has been entered
         (pos <= (getText().length() - 3)) && // and two digits already follow it
       !isTextSelected() ) && // and text being entered is not to replace the field
       getCaretPosition() > pos // And caret is on right side

       )
       // At most two digits after the decimal char
       return false;

       if((char)keyCode == decimalChar)
       {
        // Decimal char: prefix 0 on empty text, allow it only once
        String t = getText();
        // A decimal char in empty text becomes "0." plus the separator.
        if(t.length() == 0)
        {
         insertChar('0', false);
         insertChar(decimalChar, false);
         return true;
        } // if len_0
        if(t.indexOf(decimalChar) >= 0)
         return false;
       } // if currentchar is decimal
      } // if_decimal allowed
     } // if digit or decimalChar
    else
     return false;
    } // if mode numeric

   // Typing a letter switches the case state to match it, so the mode label follows.
   if(Character.isUpperCase( (char)keyCode ) && !upperCase)
   {
    upperCase = true;
    updateModeLabel();
   } // to upper case
   else if(Character.isLowerCase( (char)keyCode ) && upperCase)
   {
    upperCase = false;
    updateModeLabel();
   } // to lower case

   insertChar((char)keyCode, false);

   return true;

  } // printable char

  return false;

 } // handleFullKeyboardKey

 /**
  * Handles a key press: symbol palette, caret movement, numeric input and multi-tap text input.
  *
  * @param keyPress
  */
  synchronized public final boolean handleKeyPress(int keyPress, int action)
  {
  // An inactive field takes no keys.
  if(!isActive()) return false;

  // While the palette is open it gets every key; key 13 is passed on as FIRE, and the clear
  // key closes the palette.
  if(symbolPopup != null)
  {
   // Keys go to the symbol palette while it is open
   if(keyPress == AppState.clearKey)
   {
    symbolPopup = null;
    requestRepaint();
    return true;
   } else if(keyPress == 13)
     return symbolPopup.handleKey(keyPress, Canvas.FIRE);
   else
    return symbolPopup.handleKey(keyPress, action);

  } // if popup != null

  // For non-character keys UP, DOWN and FIRE return false so the caller handles them.
  if((action == Canvas.UP || action == Canvas.DOWN || action == Canvas.FIRE)
   && !(isPrintableChar(keyPress) || isDigitChar(keyPress)))
   return false;

  // LEFT and RIGHT move the caret.
  if(action == Canvas.LEFT && !isPrintableChar(keyPress) && !isDigitChar(keyPress)) {

   moveLeft();
   return true;

  }
  else if(action == Canvas.RIGHT && !isPrintableChar(keyPress) && !isDigitChar(keyPress)) {

   moveRight();
   return true;

  }

  // Full keyboard input uses its own handler.
  if(inputType == MODE_FULL_KEYBOARD) {

   return handleFullKeyboardKey(keyPress);

  } else if(!(isDigitChar(keyPress) || keyPress == '*' || keyPress == '#')) {

   if(keyPress == AppState.fireKey) {

    // Backspace deletes a character before caret
    if(text.length() > 0) {
     deleteBackward();
     return true;
    } else return false;

   }

   return false;

  } // if keypress is nav key

  // In numeric mode '#' is ignored and '*' enters the decimal char.
  if(mode == 5) {

   if(keyPress == '#') return false;

   if(decimalEnabled) {

    int pos = getText().indexOf(decimalChar);

    if(pos >= 0 &&     // decimal has been entered
       (pos <= (getText().length() - 3)) && // and two digits already follow it
       !isTextSelected() && // and text being entered is not to replace the field
       getCaretPosition() > pos // And caret is on right side
    )
     // At most two digits after the decimal char
      return false;
  } // if_decimal allowed

  if(keyPress == '*') {

    if(decimalEnabled) {

     String t = getText();

     if(t.length() == 0) {
      insertChar('0', false);
      insertChar(decimalChar, false);
      return true;
     } // if len_0

     if(t.indexOf(decimalChar) >= 0)
      return false;
     else
      insertChar(decimalChar, false);

    } // decimal allowed
    else
     return false;

   } else
       insertChar( (char)keyPress, false);

   return true;

  } // when numeric input field is entered

  // Multi-tap: keys '0'-'9' map to table rows 0-9, '*' to 10 and '#' to 11.
  if(mode == 0) {

   lastDigit = -1;
   int key = -1;

   switch(keyPress) {

   case '0' :
   {
    key = 0;
    break;
   }
   case '1' :
   {
    key = 1;
    break;
   }
   case '2' :
   {
    key = 2;
    break;
   }
   case '3' :
   {
    key = 3;
    break;
   }
   case '4' :
   {
    key = 4;
    break;
   }

   case '5' :
   {
    key = 5;
    break;
   }
   case '6' :
   {
    key = 6;
    break;
   }
   case '7' :
   {
    key = 7;
    break;
   }

   case '8' :
   {
    key = 8;
    break;
   }
   case '9' :
   {
    key = 9;
    break;
   }

   case '*':
   {
    key = 10;
    break;
   }
   case '#':
   {
    key = 11;
    break;
   }

   }; // switch key_pressed

   char keyChar = cycleCharForKey(key);

   if(key >= 0 && key <= 9)
    lastDigit = key;
   else if(keyPress == AppState.clearKey)
    lastDigit = AppState.clearKey;

   // '^' toggles letter case instead of being inserted.
   if(keyChar == '^') {

    upperCase = !upperCase;
    updateModeLabel();
    return true;

   } // if ^ keypressed

   // With no pending character a new one is inserted; otherwise the pending one is replaced.
   if(cursorSteady) {

    insertChar(keyChar, false);

   } else {

    // Replace the pending multi-tap character
    insertChar(keyChar, true);

   }

   // Restarts the 1000 ms window for the next press of the same key.
   startMultiTapTimeout();
   return true;

  } // MODE_LOWER

  return false;
 } // handleKeyPress

 synchronized public final void clearPendingKey() {
  pendingKey = false;
 }

} // TextInputField
