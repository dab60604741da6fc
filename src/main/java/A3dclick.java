/*
 * Shows a numbered sequence of images as an applet whose frame can be stepped by arrow buttons, by
 * dragging along a control strip, or by an autoplay timer, with clickable rectangular zones that
 * open links. init reads the applet parameters, loads the frames and starts a second instance of
 * the class on its own thread as a timer. Every 100 ms that timer bumps nTenthSec on the applet
 * and, while bTempo is set, calls defile to advance currentframe. Mouse handlers and paint share
 * currentframe, bTempo, nWidth and nHeight with the timer thread; they and defile take the applet's
 * lock. destroy interrupts the timer, which ends it.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

public class A3dclick extends Applet implements Runnable, MouseListener, MouseMotionListener {
	
	/**
	 * Set only in the timer instance; it points at the applet whose counter and animation it
	 * drives.
	 */
	private A3dclick aParent;
	private Thread aThread;
	private Image iFrame[];
	private String tURL[];
	private Rectangle tRect[];
	private int tBlank[];
	private int tZoneFrame[];
	/**
	 * Array index into iFrame, kept within 0..framenum-1 by every method that changes it.
	 */
	private int currentframe;
	private int lastx;
	/**
	 * Horizontal drag distance gathered since the last frame step; positive means the mouse moved
	 * left.
	 */
	private int dx;
	private int nWidth,nHeight,nMInc,nTempo;
	/**
	 * bTempo turns autoplay on; bSens is the autoplay direction, true for increasing frame
	 * numbers.
	 */
	private volatile boolean bTempo,bSens;
	/**
	 * Tenths of a second since the last autoplay step, incremented by the timer thread and reset
	 * by defile.
	 */
	private int nTenthSec;

	public A3dclick() {}

	// Timer instance: ticks every tenth of a second on behalf of the applet
	public A3dclick(A3dclick parent) {
		aParent	= parent;
	}

	public void run() {
		while (true) {
			 try {
			  Thread.sleep(100);
			  // The counter lives on the applet, not on this timer instance.
			  aParent.nTenthSec++;
			  if (aParent.bTempo) aParent.defile();
			 }
			 catch(InterruptedException e) {
				 System.out.println(e);
				 return;
			 }
		 }
	}
	
	public void init() {
		int i;
		String str;

		iFrame = new Image[Integer.parseInt(getParameter("framenum"))];

		iFrame[0]=null;
		currentframe=0;
		bSens = true;
		nTenthSec=0;
		bTempo=false;
		// Frame 00 is fetched first because its size fixes the layout. The name is basefile, a
		// two-digit number, then ext.
		iFrame[0] = getImage(getDocumentBase(), getParameter("basefile")+"00"+getParameter("ext"));
		dx=0;

		tURL = new String[Integer.parseInt(getParameter("numzones"))];
		tRect = new Rectangle[Integer.parseInt(getParameter("numzones"))];
		tZoneFrame = new int[Integer.parseInt(getParameter("numzones"))];
		tBlank = new int[Integer.parseInt(getParameter("numzones"))];


		for (i=0;i< Integer.parseInt(getParameter("numzones"));i++) {
			tURL[i]=getParameter("lzone"+i);
			str=getParameter("zone"+i);

			// zone format: x;y;width;height;frame;blank
			StringTokenizer tokenizer= new StringTokenizer(str,";");

			int x=Integer.parseInt(tokenizer.nextToken());
			int y=Integer.parseInt(tokenizer.nextToken());
			int width=Integer.parseInt(tokenizer.nextToken());
			int height=Integer.parseInt(tokenizer.nextToken());
			tZoneFrame[i] = Integer.parseInt(tokenizer.nextToken());
			tBlank[i] = Integer.parseInt(tokenizer.nextToken());

			tRect[i] = new Rectangle(x,y,width,height);
		}

		// Format is "flag;tenths", so "1;5" starts in autoplay and steps a frame every 500 ms.
		str=getParameter("tempo");
		StringTokenizer tokenizer= new StringTokenizer(str,";");
		nTempo = Integer.parseInt(tokenizer.nextToken());
		bTempo = false;
		if (nTempo==1) bTempo=true;
		nTempo = Integer.parseInt(tokenizer.nextToken());

		nWidth=-1;
		nHeight=-1;

		// wait until the first frame's size is known
		while ((nWidth==-1) || (nHeight==-1)) {
			nWidth = iFrame[0].getWidth(this);
			nHeight = iFrame[0].getHeight(this);
		}
		nMInc=nWidth-27;
		// Pixels of drag per frame: width 227 and 10 frames give (227-27)/10 = 20.
		nMInc = nMInc / Integer.parseInt(getParameter("framenum"));
		// Reserves a 15-pixel control strip below the image; the mouse and paint code test against
		// nHeight-15.
		nHeight+=15;

		addMouseMotionListener(this);
		addMouseListener(this);

		if (Integer.parseInt(getParameter("3D"))==0) {
			for (i=1;i<Integer.parseInt(getParameter("framenum"));i++) {
			// Numbers below 10 get a leading zero, so frame 7 loads "07" and frame 12 loads "12".
			iFrame[i] = getImage(getDocumentBase(), getParameter("basefile")+((i<10)?"0"+i:""+i)+getParameter("ext"));
			}
		} else {
			// 3D mode loads the frames in reverse order
			int file=0;
			for (i=Integer.parseInt(getParameter("framenum"))-1;i>=0;i--) {
				// Slot framenum-1-k holds file k. With 4 frames, file 00 goes in slot 3 and file
				// 03 in slot 0.
				iFrame[i] = getImage(getDocumentBase(), getParameter("basefile")+((file<10)?"0"+file:""+file)+getParameter("ext"));
				file++;
			}
		}
		aThread=new Thread(new A3dclick(this));
		aThread.start();
	}

	public void start() {}

	public void destroy() {
		aThread.interrupt();
	}

	public synchronized void defile() {
				// Steps only once nTempo tenths have passed; the timer calls this every tick.
				if (nTenthSec>=nTempo) {
					nTenthSec=0;
					if (bSens) currentframe++;
					else currentframe--;
					// With bloc set to 1 the animation bounces. With 5 frames, a forward step from
					// 4 is clamped back to 4 and the direction flips, so the next step shows 3.
					// Otherwise it wraps to 0.
					if (currentframe > Integer.parseInt(getParameter("framenum"))-1) {
						if (Integer.parseInt(getParameter("bloc"))==1) {
							currentframe=Integer.parseInt(getParameter("framenum"))-1;
							bSens=!bSens;
						} else currentframe=0;
					} else if (currentframe < 0) {
						if (Integer.parseInt(getParameter("bloc"))==1) {
							currentframe=0;
							bSens=!bSens;
						} else currentframe=Integer.parseInt(getParameter("framenum"))-1;
					}
					repaint();
				}
	}

	public void mouseEntered(MouseEvent e) {
		showStatus(getParameter("text")+"(3D Animation by www.animation-maker.example)");

		// Above the strip the cursor shows whether a zone is under the mouse. In the strip, the
		// far-right 14 pixels are the play toggle and the rest is the drag area.
		if (e.getY()<nHeight-15)
			if (IsInZone(e.getX(),e.getY())!=-1) setCursor(new Cursor(Cursor.HAND_CURSOR));
			else setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		else {
			if (e.getX()>nWidth-14) setCursor(new Cursor(Cursor.HAND_CURSOR));
			else setCursor(new Cursor(Cursor.MOVE_CURSOR));
		}
	}

	public void mouseExited(MouseEvent e) {
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		showStatus("");
	}

	public void mouseMoved(MouseEvent e) {
		if (e.getY()<nHeight-15)
			if (IsInZone(e.getX(),e.getY())!=-1) setCursor(new Cursor(Cursor.HAND_CURSOR));
			else setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		else {
			if (e.getX()>nWidth-14) setCursor(new Cursor(Cursor.HAND_CURSOR));
			else setCursor(new Cursor(Cursor.MOVE_CURSOR));
		}
	}

	/**
	 * Returns the first zone holding the point whose frame is -1 (any frame) or the shown frame,
	 * or -1 if none does.
	 */
	public synchronized int IsInZone(int x,int y) {
		int i;
		int frame;

		if (Integer.parseInt(getParameter("3D"))==0) frame=currentframe;
		else frame=Integer.parseInt(getParameter("framenum"))-1-currentframe;

		for (i=0;i< Integer.parseInt(getParameter("numzones"));i++) {
				if ((tZoneFrame[i]==-1) || (tZoneFrame[i]==frame)) {
					if (tRect[i].contains(x,y)==true) return(i);
				}
		}
		return(-1);
	}

	public synchronized void mouseDragged(MouseEvent e) {
		// Dragging works only in the strip, left of the play toggle.
		if (e.getY()<nHeight-15) return;
		if (e.getX()>nWidth-14) return;
		dx+=(lastx-e.getX());

		// One frame per nMInc pixels of drag. dx is cleared after each step, so a fast drag still
		// moves one frame per event.
		if (Math.abs(dx)>nMInc) {

			if (dx>0) currentframe--;
			else currentframe++;

			dx=0;
			// Unlike autoplay, overshoot here with bloc set only clamps and never flips bSens.
			if (currentframe > Integer.parseInt(getParameter("framenum"))-1) {
				if (Integer.parseInt(getParameter("bloc"))==1) currentframe=Integer.parseInt(getParameter("framenum"))-1;
				else currentframe=0;
			} else if (currentframe < 0) {

				if (Integer.parseInt(getParameter("bloc"))==1) currentframe=0;
				else currentframe=Integer.parseInt(getParameter("framenum"))-1;
			}
			repaint();
		}
		lastx=e.getX();
	}

	public synchronized void mouseClicked(MouseEvent e) {
		int val;

		if  ((e.getY()>nHeight-15) && (e.getX()<=nWidth-14))  {
			// The right arrow button spans nWidth-29 to nWidth-15; x up to 13 is the left button.
			// Clicks between them only repaint.
			if (e.getX()>=nWidth-29) currentframe++;
			else if (e.getX()<=13) currentframe--;

			if (currentframe > Integer.parseInt(getParameter("framenum"))-1) {
				if (Integer.parseInt(getParameter("bloc"))==1) currentframe=Integer.parseInt(getParameter("framenum"))-1;
				else currentframe=0;
			} else if (currentframe < 0) {
				if (Integer.parseInt(getParameter("bloc"))==1) currentframe=0;
				else currentframe=Integer.parseInt(getParameter("framenum"))-1;
			}
			repaint();
		} else {
			String str;

			val=IsInZone(e.getX(),e.getY());
			if (val!=-1) {
				URL url=null;
				try {
						str=tURL[val];
						if ((str.indexOf("http://")==-1) && (str.indexOf("mailto:")==-1)) {
							url= new URL(getDocumentBase(),str);
						} else url= new URL(str);
				} catch (MalformedURLException ee) {}

				if (url!=null)
					if (tBlank[val]==1) getAppletContext().showDocument(url,"_blank");
				    else getAppletContext().showDocument(url);
			} else {
				// A click on the round button at the strip's right end toggles autoplay.
				if ((e.getY()>nHeight-15) && (e.getX()>nWidth-14)) {
					if (bTempo) bTempo=false;
					else bTempo=true;
					repaint();
				}
			}
		}
	}

	public void mouseReleased(MouseEvent e) {}

	public void mousePressed(MouseEvent e) {
		if (e.getY()<nHeight-15) return;

		// Sets the start point for the drag deltas in mouseDragged.
		lastx=e.getX();
	}

   	public void update(Graphics g) {
		// Calling paint directly skips the background clear that Component.update does first.
		paint(g);
   	}

	public synchronized void paint(Graphics g) {
		// A height of -1 means this frame has not loaded yet, so a placeholder is drawn under it.
		if (iFrame[currentframe].getHeight(this) == -1) {
			g.setColor(Color.white);
			g.fillRect(0, 0, nWidth, nHeight);
			g.setColor(Color.black);
			g.drawString("Please wait...", nWidth/2-40, nHeight/2-4);
		}

		g.drawImage(iFrame[currentframe], 0,0, this);

		g.setColor(new Color(220,220,220));
		g.fillRect(0,nHeight-15,nWidth,15);
		g.setColor(Color.gray);
		g.fillRect(nWidth-29,nHeight-14,14,13);
		g.fillRect(0,nHeight-14,13,13);

		g.setColor(Color.black);

		g.drawLine(7,nHeight-4,3,nHeight-8);
		g.drawLine(3,nHeight-8,7,nHeight-12);
		g.drawLine(8,nHeight-4,4,nHeight-8);
		g.drawLine(4,nHeight-8,8,nHeight-12);
		g.drawLine(nWidth-23,nHeight-4,nWidth-19,nHeight-8);
		g.drawLine(nWidth-19,nHeight-8,nWidth-23,nHeight-12);
		g.drawLine(nWidth-24,nHeight-4,nWidth-20,nHeight-8);
		g.drawLine(nWidth-20,nHeight-8,nWidth-24,nHeight-12);
		g.drawOval(nWidth-13,nHeight-13,10,10);
		g.drawLine(nWidth-8,nHeight-8,nWidth-8,nHeight-11);
		g.drawLine(nWidth-8,nHeight-7,nWidth-6,nHeight-7);

		// A red cross over the play button shows that autoplay is off.
		if (!bTempo) {
			g.setColor(Color.red);
			g.drawLine(nWidth-12,nHeight-13,nWidth-3,nHeight-4);
			g.drawLine(nWidth-12,nHeight-4,nWidth-3,nHeight-13);
		}

		// Slider knob offset: width 242 and 10 frames give 20 pixels per frame, so frame 3 puts
		// the knob at x = 14+60 = 74.
		int knob=(int)(((float)(nWidth-42)/Integer.parseInt(getParameter("framenum")))*currentframe);
		g.setColor(Color.gray);
		g.fillRect(14+knob,nHeight-14,10,13);
	}
}
