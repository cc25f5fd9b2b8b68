/*
 * Runs a table-driven menu system in which the caller calls update once per frame, then
 * paintScreen, and forwards keys to handleKey. A choice sets entryIndex and starts a fade-out
 * (state 1). At state 3, update either loads entryIndex as a screen from the screens table and
 * fades in (state 2, then idle state 0), or turns an action code of 15 or more into a nonzero
 * result that update keeps returning. A small history stack records each screen entered and the
 * selection left on it, so the back key and back items can return to that selection. Text blocks
 * are word-wrapped once in the constructor and painted with a scroll offset.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class MenuScreen
{
    Interceptor owner;
    private int selectedIndex=0;
    private int savedIndex=0;
    /**
     * Transition state: 0 shows the screen and accepts keys, 1 fades both colors down after a
     * choice, 2 fades them up after a load, 3 loads entryIndex or maps it to a result.
     */
    private int state=2;
    
    public static Font smallFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
    public static Font largeFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_LARGE);
    public static Font smallBoldFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,
	   Font.SIZE_SMALL);
    public static Font largeBoldFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,
	   Font.SIZE_LARGE);
    private Sprite rankSprite;
    private Sprite medalSprite;
    int foreColor=0x0D4F00;
    int accentColor=0x0D4F00;
    
    /**
     * Returned by update on every frame; nothing in this class resets it once it is nonzero.
     */
    private int result=0;
    private int screenId;
    /**
     * Target of the current transition: values below 15 index screens, values of 15 or more are
     * item types that update maps to a result.
     */
    private int entryIndex;
    private int animStep;
    private int cursorPos=0;
    private int blinkTimer=0;

    /**
     * The initials and high-score initials are indices into these 38 characters; LEFT and RIGHT
     * wrap at both ends.
     */
    private final String charset="ABCDEFGHIJKLMNOPQRSTUVWXYZ"+". 0123456789";

    /**
     * Layout of each screen row: title text id, arrow flags (bit 1 left, bit 2 right and back
     * key), first item y, item spacing, initially selected item, item count, then one (text id,
     * type) pair per item. A type below 15 is the screen index to open; text id 0 marks a content
     * block painted by type.
     */
    private int[] screenHome={1,1,98,17,0,6,
	   2,18,48,6,
	   18,4,3,1,
	   4,2,6,13};

    private int[] screenInfo={3,3,98,17,0,3,49,7,50,8,5,3};
    private int[] screenOptions={4,3,98,17,0,2,7,15,9,24};
    private int[] screenAbout={5,2,98,17,0,1,0,17};
    private int[] screenMedals={18,2,98,17,0,1,0,20};
    private int[] screenContinue={44,1,98,17,0,2,46,21,47,28};
    private int[] screenScores={48,2,98,17,0,1,0,22};
    private int[] screenHelp={49,2,98,17,0,1,0,16};
    private int[] screenRanks={50,2,98,17,0,1,0,23};
    private int[] screenPause={11,1,98,17,0,3,12,25,13,14,4,2};
    private int[] screenNameEntry={57,1,98,17,0,1,0,27};
    private int[] screenNewScore={48,1,98,17,0,2,0,0,0,22};
    private int[] screenLanguage={0,1,98,17,0,5,1,31,2,32,3,33,4,34,5,35};
    
    /**
     * Both confirmation screens start with their second item selected.
     */
    private int[] screenExit={6,3,98,17,1,2,46,19,47,30};
    private int[] screenQuitGame={13,3,98,17,1,2,46,26,47,30};

    /**
     * Position in this array is the screen index used by item types, screenId and the history
     * stack.
     */
    private int[][] screens={screenHome,screenInfo,screenOptions,screenAbout,
	   screenMedals,screenContinue,screenScores,screenHelp,screenRanks,
	   screenPause,screenNameEntry,screenNewScore,screenLanguage,screenExit,screenQuitGame};

    private int itemCount;
    /**
     * Six slots, so no screen row may list more than six items.
     */
    private int itemIds[]=new int[6];
    private int itemY[]=new int[6];
    private int itemTypes[]=new int[6];
    private int titleId;
    private int flags;

    private int revealCount;

    /**
     * historyIds[d] is the screen at depth d and historyIndices[d] the selection saved when
     * leaving it; six slots allow depths 0 to 5.
     */
    private int historyIds[]=new int[6];
    private int historyIndices[]=new int[6];
    private int historyDepth=0;

    String lines[]=new String[100];

    private int lineCount;
    String values[]=new String[100];

    private int valueCount;
    String rankLines[]=new String[100];
    private int rankLineCount;
    String headerLines[]=new String[5];
    private int headerCount;
    String footerLines[]=new String[5];
    private int footerCount;
    String popupLines[]=new String[3];

    private int popupCount=0;
    String continueLines[]=new String[3];
    private int continueLineCount;
    private int scrollOffset;
    private int scrollLength;
    private boolean dismissible;
    private boolean embedded;

    private static final byte[] leftArrowShadow={
	   4,9, 8,9,  8,10, 8,13,  4,13, 7,13, 4,10, 4,12,
	   10,9, 17,9, 17,8, 17,6,  17,5, 19,5, 20,6, 25,11,
	   24,12, 19,17, 18,17, 17,17, 17,16, 17,13, 16,13, 10,13,
	   10,12, 10,10};

    private static final byte[] rightArrowShadow={
	   12,5, 6,11, 7,12, 12,17, 13,17, 14,17, 13,5, 14,5,
	   14,6, 14,9, 15,9, 21,9, 21,8, 21,4,
	   22,4, 25,4, 25,5, 25,10,
	   24,11, 22,13, 14,13, 21,13,
	   14,14, 14,16};

    private static final byte[] leftArrowHighlight={
	   0,0, 32,0, 32,1, 32,14};
    private static final byte[] rightArrowHighlight={
	   0,0, 32,0, 0,1, 0,14};

    /**
     * Embedded menus skip text wrapping and sprite creation. The start screen is pushed at depth
     * 0, and state 3 makes the first update call load it.
     */
    MenuScreen(Interceptor interceptor,int startScreen,boolean isDismissible,boolean isEmbedded)
    {
	owner=interceptor;
	dismissible=isDismissible;
	embedded=isEmbedded;
	if(!isEmbedded)
	{
	    lineCount=wrapText(52,
		   GameCanvas.screenWidth-20-2,lines,smallFont);
	    valueCount=wrapText(53,
		   GameCanvas.screenWidth-20-2,values,smallFont);
	    rankLineCount=wrapText(51,
		   GameCanvas.screenWidth-20-2,rankLines,smallFont);
	    headerCount=wrapText(58,
		   GameCanvas.screenWidth-20-2,headerLines,smallFont);
	    footerCount=wrapText(59,
		   GameCanvas.screenWidth-20-2,footerLines,smallFont);
	    continueLineCount=wrapText(45,
		   GameCanvas.screenWidth-20-2,continueLines,smallFont);
	    prepareText();
	    rankSprite=new Sprite(owner.images[3],7);
	    rankSprite.setAnchor(Graphics.HCENTER);
	    rankSprite.setPosition(GameCanvas.screenWidth>>1,88);
	    medalSprite=new Sprite(owner.images[2],5);
	}
	// Starting at -1 makes pushHistory skip saving a selection for a screen that does not exist
	// yet.
	historyDepth=-1;
	pushHistory(startScreen);
	entryIndex=startScreen;
	state=3;
	if(dismissible==false&&isEmbedded==false)
	    SoundManager.playMidi(0,0);
    }

    /**
     * On Nokia S60, "/5" markers are removed from lines. Only the first too-wide ranks line
     * containing "@" is split at the "@", and its tail is inserted as the following line.
     */
    private void prepareText ()
    {
	int x,y,z;
	if (GameCanvas.isNokiaS60)
	{
	    for (x=0; x<lineCount; x++)
		if ((y=lines[x].indexOf ("/5"))!=-1)
		{
		    String data=new String ();
		    data+=lines[x].substring (0,y);
		    data+=lines[x].substring (y+2,lines[x].length ());
		    System.out.println ("new:"+data);
		    lines[x]=data;
		    data=null;
		}
	}
	// A full address too wide for one line is split across two.
	for (x=0; x<rankLineCount; x++)
	    if((y=rankLines[x].indexOf ("@"))!=-1)
		if(smallFont.stringWidth (rankLines[x])>GameCanvas.screenWidth-20)
		{
		    // Moves every later line down one slot and grows the count, so slot x+1 is free for
		    // the tail; the tail keeps the "@" as its first character.
		    for (z=rankLineCount++; z>x+1; z--)
			rankLines[z]=rankLines[z-1];
		    z=rankLines[x].length ();
		    rankLines[x+1]=new String ();
		    rankLines[x+1]=rankLines[x].substring (y,z);
		    rankLines[x]=rankLines[x].substring (0,y);
		    return;
		}
    }

    /**
     * The action codes map to results as follows: 18, 19, 21, 25, 26 and 29 give 1 to 6, and the
     * language codes 31 to 35 also give 1 to 5. The caller must therefore know which screen
     * produced a result.
     */
    public int update(Graphics g)
    {
	if(Interceptor.resumeKeyPending&&!Interceptor.hidden)
	    if(state!=9&&System.currentTimeMillis()>Interceptor.resumeTime+2500)
	    {
		Interceptor.resumeKeyPending=false;
		SoundManager.playMidi(0,0);
	    }
	switch(state)
	{
	    case 0:
		break;

	    case 1:
		animStep=animStep+10;
		if(animStep>100)
		{
		    animStep=100;
		    state=3;
		}
		foreColor=blendColor(foreColor,0x0D4F00,animStep);
		accentColor=blendColor(accentColor,0x0D4F00,animStep);
		break;

	    case 2:
		animStep=animStep+10;
		if(animStep>100)
		{
		    animStep=100;
		    state=0;
		}
		foreColor=blendColor(foreColor,0x28F200,animStep);
		accentColor=blendColor(accentColor,0x147700,animStep);
		break;

	    case 3:
		if(entryIndex>=15)
		{
		    if(entryIndex==18)result=1;
		    if(entryIndex==19)result=2;
		    if(entryIndex==21)result=3;
		    if(entryIndex==25)result=4;
		    if(entryIndex==26)result=5;
		    if(entryIndex==29)result=6;
		    if(entryIndex>=31&&entryIndex<=35)
			result=entryIndex-31+1;
		}
		else
		{
		    // selectedIndex is -1 only after a back step; in that case the selection saved in the
		    // history replaces the screen's default from the table.
		    int x=selectedIndex;
		    loadScreen(entryIndex);
		    if(x==-1)selectedIndex=savedIndex;
		    animStep=0;
		    state=2;
		    revealCount=0;
		}
	}
	if(result>0)SoundManager.stopMidi();
	return result;
    }

    /**
     * Interpolates each 8-bit channel in 16.16 fixed point: from plus (to minus from) times
     * percent/100. For example, green 0x4F toward 0xF2 at 50 gives 0xA0. update passes the running
     * color back in as from while percent rises by 10, so the fade slows near the target.
     */
    private int blendColor(int from,int to,int percent)
    {
	return(((from&255)<<16)+(((to&255)<<16)-((from&255)<<16))/100*percent>>16&255)
	       |(((from&65280)<<8)+(((to&65280)<<8)-((from&65280)<<8))/100*percent>>8&65280)
	       |((from&16711680)+((to&16711680)-(from&16711680))/100*percent&16711680);
    }

    public void paintScreen(Graphics g)
    {
	g.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
	paintItems(g);
	paintText(g);
	// The arrow flags come from the second entry of the screen row; screens with flags 3 show both
	// arrows.
	if((flags&1)==1)
	    drawArrow(g,0,GameCanvas.screenHeight-22,
		   leftArrowShadow, leftArrowHighlight);
	if((flags&2)==2)
	    drawArrow(g,GameCanvas.screenWidth-33,GameCanvas.screenHeight-22,
		   rightArrowShadow,rightArrowHighlight);
    }

    /**
     * Each group of four bytes is one line, x1,y1,x2,y2, relative to x,y. shadow is drawn in
     * foreColor and highlight in accentColor.
     */
    private void drawArrow(Graphics g,int x,int y,byte[] shadow,byte[] highlight)
    {
	g.setColor(foreColor);
	for(int i=0;i<(shadow.length>>2);i++)
	{
	    g.drawLine(x+shadow[i*4+0],y+shadow[i*4+1],
		   x+shadow[i*4+2],y+shadow[i*4+3]);
	}
	g.setColor(accentColor);
	for(int i=0;i<(highlight.length>>2);i++)
	{
	    g.drawLine(x+highlight[i*4+0],y+highlight[i*4+1],
		   x+highlight[i*4+2],y+highlight[i*4+3]);
	}
    }

    private void paintText(Graphics g)
    {
	g.setFont(largeFont);
	switch(state)
	{
	    case 0:
		g.setColor(0x28F200);
		g.drawString(Interceptor.texts[titleId],20,76,
		       Graphics.LEFT|Graphics.BOTTOM);
		break;

	    case 1:
	    case 3:
		if(selectedIndex==-1)
		{
		    g.setColor(foreColor);
		    g.drawString(Interceptor.texts[titleId],20,76,
			   Graphics.LEFT|Graphics.BOTTOM);
		}
		else
		{
		    g.setColor(foreColor);
		    g.drawString(Interceptor.texts[titleId],20,76,
			   Graphics.LEFT|Graphics.BOTTOM);
		    int i,x=0;
		    // For a screen change, the chosen item only slides into the title slot when it is the
		    // next screen's title text. For action codes, it stays at its own row.
		    if(entryIndex < 15)
		    {
			// slide the selected item up to the title line
			x=itemY[selectedIndex]<<16;
			// Moves linearly from the item row to y 76 as animStep goes from 0 to 100. For
			// example, a row at 115 at step 50 gives 115 + (-39*65536/100*50 >> 16) = 95.
			i=itemY[selectedIndex]+(((76<<16)-x)/100*animStep>>16);
			if(screens[entryIndex][0]!=itemIds[selectedIndex])
			{
			    break;
			}
		    }
		    else i=itemY[selectedIndex];
		    g.setColor(0x28F200);
		    g.drawString(Interceptor.texts[itemIds[selectedIndex]],20,i,
			   Graphics.LEFT|Graphics.BOTTOM);
		}
		break;

	    case 2:
		g.setColor(0x28F200);
		g.drawString(Interceptor.texts[titleId],20,76,
		       Graphics.LEFT|Graphics.BOTTOM);
		break;
	}
    }

    private void paintItems(Graphics g)
    {
	g.drawImage(owner.images[1],0,0,Graphics.LEFT|Graphics.TOP);
	g.drawImage(owner.images[0],(GameCanvas.screenWidth>>1)-
	       (owner.images[0].getWidth()>>1),6,Graphics.LEFT|Graphics.TOP);
	for(int i=0;i<itemCount;i++)
	{
	    int stringPointer=itemIds[i];
	    // The sound and autofire toggles show the text id after their base id when the matching
	    // flag is 1.
	    if(itemTypes[i]>=15)
	    {
		if(itemTypes[i]==15)stringPointer+=Interceptor.soundOff;
		if(itemTypes[i]==24)stringPointer+=owner.autofireOff;
	    }
	    // A text id of 0 makes the row a content block, drawn by its type instead of as a menu
	    // line.
	    if(stringPointer==0)
		switch(itemTypes[i])
		{
		    case 16:
			paintTextLines(g,lines);
			break;

		    case 17:
			paintTextLines(g,values);
			paintLogo(g,values);
			break;

		    case 20:
			paintMedals(g);
			break;

		    case 22:
			paintScoreTable(g);
			break;

		    case 23:
			paintTextLines(g,rankLines);
			break;

		    case 27:
			paintNameEntry(g);
			break;
		}
	    else
	    {
		if(i==selectedIndex)
		{
		    g.setFont(largeFont);
		    g.setColor(foreColor);
		    // Types the selected label out one character per painted frame; moving the selection
		    // or toggling an option rewinds revealCount.
		    if(revealCount<Interceptor.texts[stringPointer].length())
			++revealCount;
		    String text=Interceptor.texts[stringPointer].substring(0,
			   revealCount);
		    // During the fade-out the selected label is left to paintText, which draws it sliding
		    // to the title.
		    if(state!=1)
			g.drawString(text,20,itemY[i],
			       Graphics.LEFT|Graphics.BOTTOM);
		    int x=g.getFont().stringWidth(text);
		    // The block cursor shows on 8 of every 16 frames.
		    if((GameCanvas.frameCount&0x0F)<8)
			g.fillRect(20+x,itemY[i]-14,8,15);
		    g.fillRect(20,itemY[i]-16,
			   GameCanvas.screenWidth-20,1);
		}
		else
		{
		    g.setFont(smallFont);
		    g.setColor(accentColor);
		    g.drawString(Interceptor.texts[stringPointer],20,itemY[i],
			   Graphics.LEFT|Graphics.BOTTOM);
		}
		// The continue item also prints the wrapped continue text 35 pixels below, with the lives
		// count after its last line.
		if(itemTypes[i]==21)
		{
		    g.setFont(smallFont);
		    g.setColor(foreColor);
		    int y=itemY[i];
		    y+=35;
		    for(int j=0;j<continueLineCount;j++)
		    {
			g.drawString(continueLines[j],20,y,
			       Graphics.LEFT|Graphics.BOTTOM);
			if(j==continueLineCount-1)
			{
			    int x=smallFont.stringWidth(continueLines[j]);
			    g.drawString(""+owner.lives,20+x+3,y,
				   Graphics.LEFT|Graphics.BOTTOM);
			}
			y+=14;
		    }
		}
	    }
	}
    }

    private void paintNameEntry(Graphics g)
    {
	int secretPosX;
	int y=itemY[0];
	g.setColor(foreColor);
	g.setFont(smallFont);
	for(int index=0;index<headerCount;index++)
	{
	    g.drawString(headerLines[index],20,y,
		   Graphics.LEFT|Graphics.BOTTOM);
	    y+=14;
	}
	y+=5;
	for(int index=0;index<footerCount;index++)
	{
	    g.drawString(footerLines[index],20,y,
		   Graphics.LEFT|Graphics.BOTTOM);
	    y+=14;
	}
	y+=10;
	// Centres the three 18-pixel letter slots. On a 176-pixel screen: 156/2 + 20 - 38/4 - 18 = 71,
	// so the letters sit at 71, 89 and 107, with the arrows at 53 and 125.
	secretPosX=(GameCanvas.screenWidth-20)/2+20-charset.length()/4;
	secretPosX=secretPosX-18;
	g.drawString("<",secretPosX-18,y,
	       Graphics.BOTTOM|Graphics.HCENTER);
	g.drawString(">",secretPosX+54,y,
	       Graphics.BOTTOM|Graphics.HCENTER);
	g.setFont(largeBoldFont);
	for(int index=0;index<3;index++)
	{
	    String letter=""+charset.charAt(owner.initials[index]);
	    // After a change, blinkTimer holds the cursor letter visible. It drops once per letter
	    // drawn, so 8 lasts about three frames.
	    if(blinkTimer==0)
	    {
		if(index==cursorPos)
		    if((GameCanvas.frameCount&0x0F)<7)letter="_";
	    }
	    else --blinkTimer;
	    g.drawString(letter,secretPosX,y,
		   Graphics.BOTTOM|Graphics.HCENTER);
	    secretPosX=secretPosX+18;
	}
    }

    private void paintScoreTable(Graphics g)
    {
	int y=itemY[0];
	g.setFont(smallFont);
	g.setColor(foreColor);
	g.drawString(Interceptor.texts[54],
	   20,y,
	   Graphics.LEFT|Graphics.BOTTOM);
	g.drawString(Interceptor.texts[55],
	   GameCanvas.screenWidth/2,y,
	   Graphics.BOTTOM|Graphics.HCENTER);
	g.drawString(Interceptor.texts[56],
	   GameCanvas.screenWidth-10,y,
	   Graphics.BOTTOM|Graphics.RIGHT);
	y+=4;
	final int x=30;
	g.setColor(accentColor);
	g.fillRect(x,y,GameCanvas.screenWidth-x-10,1);
	y+=2;
	g.fillRect(x,y,GameCanvas.screenWidth-x-10,1);
	y+=14;
	g.setColor(foreColor);
	for(int i=0;i<5;i++)
	{
	    boolean toDraw=true;
	    String text=""+charset.charAt(Interceptor.highScoreInitials[i][0]);
	    text+=charset.charAt(Interceptor.highScoreInitials[i][1]);
	    text+=charset.charAt(Interceptor.highScoreInitials[i][2]);
	    // On the new-score screen, the row at the player's rank blinks, hidden 7 of every 16
	    // frames.
	    if(screenId==11&&owner.rank!=-1&&
		   i==owner.rank)
	    {
		if((GameCanvas.frameCount&0x0F)<7)toDraw=false;
	    }
	    if(toDraw)
	    {
		g.drawString(""+(i+1)+".",20,y,
		       Graphics.LEFT|Graphics.BOTTOM);
		g.drawString(text,30,y,
		       Graphics.LEFT|Graphics.BOTTOM);
		g.drawString(""+Interceptor.highScoreLevels[i],
		       GameCanvas.screenWidth/2,y,
		       Graphics.BOTTOM|Graphics.HCENTER);
		g.drawString(""+Interceptor.highScores[i],
		       GameCanvas.screenWidth-10,y,
		       Graphics.BOTTOM|Graphics.RIGHT);
	    }
	    y+=14;
	}
    }

    private void paintTextLines(Graphics g,String[] text)
    {
	g.setFont(smallFont);
	g.setColor(foreColor);
	int y=itemY[0];
	for(int i=0;i<6;i++)
	{
	    if(i+scrollOffset<scrollLength)
	    {
		// owner is cast to MIDlet here, so Interceptor has to extend it.
		if(text[(i+scrollOffset)].startsWith("%VER"))
		{
		    g.drawString("V"+((MIDlet) owner).
			   getAppProperty("MIDlet-Version"),20,y,
			   Graphics.LEFT|Graphics.BOTTOM);
		}
		// Any other line starting with "%" is a placeholder that prints nothing; "%LOGO" is filled
		// in by paintLogo.
		if(!text[(i+scrollOffset)].startsWith("%"))
		{
		    g.drawString(text[(i+scrollOffset)],20,y,
			   Graphics.LEFT|Graphics.BOTTOM);
		}
	    }
	    y+=14;
	}
	paintScrollbar(g);
    }

    private void paintLogo(Graphics g,String[] text)
    {
	g.setClip(0,86,GameCanvas.screenWidth,85);
	// Checks eight rows starting one row above the first text line, and draws each logo centred
	// there. The clip keeps it inside the text area.
	int y=itemY[0]-14;
	for(int i=0;i<8;i++)
	{
	    if(i+scrollOffset<scrollLength)
	    {
		if(text[(i+scrollOffset)].startsWith("%LOGO"))
		{
		    g.drawImage(owner.images[4],20,y,
			   Graphics.VCENTER|Graphics.LEFT);
		}
	    }
	    y+=14;
	}
	g.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
    }

    /**
     * Returns 0 to 8 from descending thresholds. For example, 260000 first exceeds 250000 at i=4,
     * giving 9-1-4 = 4. Any score up to 100000 gives 0.
     */
    public static int scoreToRank(int score)
    {
	int level=0;
	int[] scores={1500000,1200000,500000,300000,250000,200000,150000,100000,50000};
	for(int i=0;i<scores.length;i++)
	    if(score>scores[i])
	    {
		level=scores.length-1-i;
		break;
	    }
	return level;
    }

    private void paintMedals(Graphics g)
    {
	g.setFont(smallFont);
	g.setColor(foreColor);

	int level=scoreToRank(owner.careerPoints);
	// Rank texts follow on from id 19. They are wrapped to the full screen width only once, while
	// popupCount is still 0.
	int m=level+19;
	if(popupCount==0)popupCount=wrapText(m,GameCanvas.screenWidth,popupLines,smallFont);
	m=135;
	for(int i=0;i<popupCount;i++)
	{
	    g.drawString(popupLines[i],GameCanvas.screenWidth>>1,m,
		   Graphics.BOTTOM|Graphics.HCENTER);
	    m=m+14;
	}
	// The rank sprite frames stop at 6, so ranks 6 to 8 share the last frame.
	if(level>6)level=6;
	rankSprite.setFrame(level);
	rankSprite.draw(g);
	int x=4;
	int y=152;
	int length=28;
	int height=29;
	int lengthEnd=6;
	g.setColor(0x147700);
	System.out.println("x:"+x+" y:"+y);
	for(int i=0;i<5;i++)
	{
	    // An empty medal slot shows only its four corner brackets; an earned one shows that
	    // medal's sprite frame.
	    if(owner.medalCounts[i]==0)
	    {
		g.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
		// 4 sides + 4 diagonal gaps (8 pieces in all)
		g.fillRect(x,y,lengthEnd,1);
		g.fillRect(x,y,1,lengthEnd);
		g.fillRect(x+length-lengthEnd,y,lengthEnd,1);
		g.fillRect(x+length,y,1,lengthEnd);
		g.fillRect(x,y+height-lengthEnd,1,lengthEnd);
		g.fillRect(x,y+height,lengthEnd,1);
		g.fillRect(x+length,y+height-lengthEnd,1,lengthEnd);
		g.fillRect(x+length-lengthEnd,y+height,lengthEnd,1);
	    }
	    else
	    {
		medalSprite.setPosition(x+5,y);
		medalSprite.setFrame(i);
		medalSprite.draw(g);
	    }
	    // Slots are 35 pixels apart, starting at x 4.
	    x+=height+lengthEnd;
	}
	g.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
    }

    private void paintScrollbar(Graphics g)
    {
	int x=14;
	int y=91;
	int length=80;
	int width=2;
	g.setColor(accentColor);
	g.fillRect(x-1,y-1,width+2,length+2);
	final int visibleItems=6;
	// The thumb takes the visible share of the 80-pixel track. With 20 lines it is 24 pixels long,
	// and offset 7 places it at 7*56/14 = 28. A text of six lines or fewer fills the track.
	int rangeLength=(visibleItems*length/Math.max(scrollLength,visibleItems));
	int scrollPosition=scrollOffset*(length-rangeLength)
	       /Math.max(scrollLength-visibleItems,1);
	g.setColor(foreColor);
	g.fillRect(x,y+scrollPosition,width,rangeLength);
    }

    private void moveUp()
    {
	if(selectedIndex>0)
	{
	    --selectedIndex;
	    resetTextCursor();
	}
	// Only the about, help and ranks screens scroll; on the others the arrows just move the
	// selection.
	switch(screenId)
	{
	    case 3:
	    case 8:
	    case 7:
		if(scrollOffset>0)--scrollOffset;
		break;
	}
    }

    private void moveDown()
    {
	// On the new-score screen the selection stays fixed.
	if(screenId != 11&&selectedIndex<itemCount-1)
	{
	    ++selectedIndex;
	    resetTextCursor();
	}
	switch(screenId)
	{
	    case 3:
	    case 8:
	    case 7:
		if(scrollOffset<scrollLength-6)++scrollOffset;
		break;
	}
    }

    public void handleKey(int keyCode,int gameAction)
    {
	// Keys are ignored while a fade or load is running.
	switch(state)
	{
	    case 0:
		switch(gameAction)
		{
		    case Canvas.UP:
			if(dismissible)
			{
			    System.out.println("here");
			    owner.sounds.playSound(3);
			}
			moveUp();
			return;

		    case Canvas.DOWN:
			if(dismissible)
			    owner.sounds.playSound(3);
			moveDown();
			return;

		    case Canvas.FIRE:
			select();
			return;

		    // On the initials screen, LEFT and RIGHT cycle the letter under the cursor.
		    case Canvas.LEFT:
			if(screenId==10)
			{
			    owner.initials[cursorPos]--;
			    blinkTimer=8;
			    if(owner.initials[cursorPos]<0)owner.initials[cursorPos]=charset.length()-1;
			    return;
			}
			break;
		    case Canvas.RIGHT:
			if(screenId==10)
			{
			    owner.initials[cursorPos]++;
			    blinkTimer=8;
			    if(owner.initials[cursorPos]>charset.length()-1)owner.initials[cursorPos]=0;
			    return;
			}
			break;
		}
		switch(keyCode)
		{
		    case -7:
			// right soft key: step back in the code entry, then go back a screen
			if(screenId==10)
				if(cursorPos>0)
				{
				    --cursorPos;
				    blinkTimer=8;
				}
			if((flags&2)==2)
			{
			    int x=popHistory();
			    if(x!=-1)
			    {
				// -1 flags a back step, so the title shows without a sliding item and update
				// restores the saved selection.
				selectedIndex=-1;
				savedIndex=peekHistory();
				enterScreen(x);
			    }
			}
			break;

		    case -6:
		    case -5:
		    case Canvas.KEY_NUM5:
			select();
			break;

		    case Canvas.KEY_NUM2:
			moveUp();
			break;

		    case Canvas.KEY_NUM8:
			moveDown();
			break;
		}
		break;

	    case 1:
		break;

	    case 2:
		break;
	}
    }

    public void handleKeyRelease(int keyCode,int gameAction)
    {
    }

    private void select()
    {
	if(state==1)return;
	// Types below 15 open another screen and push it; the rest are actions or toggles.
	int x=itemTypes[selectedIndex];
	if(x>=0&&x<15)
	{
	    pushHistory(x);
	    enterScreen(x);
	}
	if(x>=15)switch(x)
	{
	    case 15:
		// Keeps the text up to and including the first space visible, so only the changed part of
		// the label is typed out again.
		revealCount=Interceptor.texts[itemIds[selectedIndex]].indexOf(" ")+1;
		++Interceptor.soundOff;
		if(Interceptor.soundOff>1)Interceptor.soundOff=0;
		if(dismissible==false)SoundManager.playMidi(0,0);
		owner.saveGame();
		break;

	    case 19:
	    case 18:
	    case 21:
	    case 25:
	    case 26:
	    case 29:
	    case 31:
	    case 32:
	    case 33:
	    case 34:
	    case 35:
		enterScreen(x);
		break;

	    case 24:
		revealCount=Interceptor.texts[itemIds[selectedIndex]].indexOf(" ")+1;
		++owner.autofireOff;
		if(owner.autofireOff>1)owner.autofireOff=0;
		owner.saveGame();
		break;

	    case 27:
		// After the third initial, the new-score screen is shown. The rank is stored for its
		// blinking row and the score is recorded.
		cursorPos++;
		if(cursorPos>2)
		{
		    blinkTimer=8;
		    enterScreen(11);
		    owner.rank=owner.findRank();
		    owner.recordScore();
		}
		break;

	    case 28:
		// With no qualifying rank, the name entry is skipped and home is pushed again as a new
		// level.
		if(owner.findRank()==-1)
		{
		    pushHistory(0);
		    enterScreen(0);
		}
		else enterScreen(10);
		break;

	    case 30:
		int x1=popHistory();
		if(x1!=-1)
		{
		    selectedIndex=-1;
		    savedIndex=peekHistory();
		    enterScreen(x1);
		}
		break;
	}
    }

    private void resetTextCursor()
    {
	revealCount=0;
    }

    private void enterScreen(int screen)
    {
	entryIndex=screen;
	state=1;
	animStep=0;
    }

    private void loadScreen(int screen)
    {
	screenId=screen;
	// Reads the row in the order described at screenHome.
	int items[]=screens[screen];
	int i=0;
	titleId=items[i++];
	flags=items[i++];
	int y=items[i++];
	int ygap=items[i++];
	selectedIndex=items[i++];
	itemCount=items[i++];
	itemY[0]=y;
	for(int j=0;j<itemCount;j++)
	{
	    itemIds[j]=items[i++];
	    itemY[j]=y;
	    y+=ygap;
	    itemTypes[j]=items[i++];
	}
	scrollOffset=0;
	// Only the scrolling screens set scrollLength; other screens keep the previous value, which
	// none of their painters read.
	if(screen==3)scrollLength=valueCount;
	if(screen==7)scrollLength=lineCount;
	if(screen==8)scrollLength=rankLineCount;
    }

    /**
     * Saves the current selection at the current depth before pushing, so a later back step can
     * restore it. For example, choosing options (item 4) at home stores 4 at depth 0.
     */
    private void pushHistory(int id)
    {
	if(historyDepth>=0)historyIndices[historyDepth]=selectedIndex;
	++historyDepth;
	historyIds[historyDepth]=id;
    }

    /**
     * Returns the screen below the top, now the current one, or -1 at the root.
     */
    private int popHistory()
    {
	if(historyDepth>0)return historyIds[--historyDepth];
	return -1;
    }

    /**
     * Valid only after a successful popHistory, when historyDepth points at the screen being
     * returned to.
     */
    private int peekHistory()
    {
	return historyIndices[historyDepth];
    }

    /**
     * Breaks text greedily at spaces so each line fits maxWidth, and "$" forces a break. It
     * returns the line count. With 6-pixel characters and maxWidth 40, "AB CDE FGH" gives "AB CDE"
     * and "FGH".
     */
    public static int wrapText(int stringId,int maxWidth,String[] output,Font font)
    {
	String text=Interceptor.texts[stringId];
	int x=text.length();
	int line=0;
	int currentLine=0;
	int index=0;
	do
	{
	    int lastSpaceIndex;
	    int width;
	    do
	    {
		// currentLine holds the position of the space being tested, and lastSpaceIndex the last
		// space that still fit.
		lastSpaceIndex=currentLine;
		currentLine=text.indexOf(" ",lastSpaceIndex+1);
		if(currentLine==-1)
		{
		    // No spaces remain. If the tail is too wide, the text up to the last fitting space is
		    // emitted first, and then the rest becomes the final line.
		    if(font.stringWidth(text.substring(index,x))>maxWidth)
		    {
			output[line++]=text.substring(index,lastSpaceIndex);
			index=lastSpaceIndex+1;
		    }
		    lastSpaceIndex=x;
		    break;
		}
		String chunk=text.substring(index,currentLine);
		// "$" forces a line break
		int m=chunk.indexOf("$");
		if(m!=-1)
		{
		    output[line++]=chunk.substring(0,m);
		    index=index+m+1;
		    currentLine=index;
		    // A width of 0 keeps the inner loop going, so the text after the "$" starts a fresh
		    // line.
		    width=0;
		}
		else width=font.stringWidth(chunk);
	    }
	    while(width<=maxWidth);
	    // Emits the words that fit and restarts just after the space that overflowed.
	    output[line++]=text.substring(index,lastSpaceIndex);
	    index=lastSpaceIndex+1;
	}
	while(index<=x);
	return line;
    }
}
