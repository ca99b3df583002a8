/*
 * Turns Android multi-touch events into the single-pointer calls of a GameCanvas. For each pointer
 * it first invokes the reflective handler with the pointer id, then calls pointerPressed,
 * pointerDragged or pointerReleased with canvas coordinates. Per-pointer arrays, sized
 * GameCanvas.maxPointers on the first event, keep the last position and state so that a release
 * can report where its pointer was. draw paints a marker and the coordinates of pointer 0.
 */
package javax.microedition.androidwrapper;

import android.view.MotionEvent;

import java.lang.reflect.Method;

class PointerTracker implements TouchHandler{
	
	/**
	 * Invoked with the pointer id before each pointer call, so the canvas can tell which pointer
	 * the next call is about.
	 */
	Method handler;
	private float[] pointerX;
	private float[] pointerY;
	private int[] pointerStates;
	
	final GameCanvas target;
	public PointerTracker(GameCanvas c, Method handler) {
		this.target=c;
		this.handler=handler;
	}
	
	public void selectPointer(int id){
		try {
			// Exceptions from the reflective call are dropped. A missing or failing handler only
			// loses the id, and the pointer call after it still runs.
			handler.invoke(target, (Object)(new Integer(id)));
		} catch (Exception e) {
		}
	}
	
	// Debug overlay: marker for the first pointer and its coordinates
	@Override
	public void draw(Graphics g) {
		// The arrays come from the first touch event, so nothing is drawn before one arrives.
		if (pointerX!=null){
			// The colour shows the state of pointer 0 (pressed, released or dragged); other values
			// keep the current colour.
			switch (pointerStates[0]) {
			case 0:
				g.setColor(255);
				break;
			case 1:
				g.setColor(16711680);
				break;
			case 2:
				g.setColor(65280);
				break;
			}
			int savedXClip, savedYClip, savedWidthClip, savedHeightClip;
			savedXClip = g.getClipX();
			savedYClip = g.getClipY();
			savedWidthClip = g.getClipWidth();
			savedHeightClip = g.getClipHeight();
			
			// A 22-pixel square around the pointer, one pixel wider on each side than the 20-pixel
			// disc drawn inside it.
			g.setClip((int)pointerX[0]-11, (int)pointerY[0]-11, 22, 22);
			g.fillArc((int) pointerX[0]-10, (int) pointerY[0]-10, 20, 20, 0, 360);
			g.setColor(0);
			g.fillRect((int) pointerX[0]-1, (int) pointerY[0]-1, 2, 2);
			
			// Panel at the top left: lines every 2 pixels from 0 to 28 across 100 pixels, then the
			// two coordinate rows.
			g.setClip(0, 0, 101, 31);
			for (int i = 0; i < 30; i+=2) {
				g.drawLine(0, i, 100, i);
				
			}
			g.setColor(16777215);
			g.drawString("TSX: "+pointerX[0], 1, 1, 0);
			g.drawString("TSY: "+pointerY[0], 1, 15, 0);
			
			// Restores the caller's clip saved above, so the overlay leaves the canvas clip as it
			// was.
			g.setClip(savedXClip, savedYClip, savedWidthClip, savedHeightClip);
		}
	}
	
	// Pointer states: 0 = pressed, 1 = released, 2 = dragged
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every slot starts released (state 1) at -1, -1.
		if (pointerX==null){
			pointerX=new float[GameCanvas.maxPointers];
			pointerY=new float[GameCanvas.maxPointers];
			pointerStates=new int[GameCanvas.maxPointers];

			for (int i = 0; i < GameCanvas.maxPointers; i++) {
				pointerX[i]=-1;
				pointerY[i]=-1;
				pointerStates[i]=1;
			}
		}
		
		// getActionIndex is the index of the pointer that changed. Indices can shift between
		// events while ids stay with their pointers, so the arrays are keyed by id.
		int action = event.getActionMasked();
		int pID = event.getActionIndex();
		int i_id = event.getPointerId(pID);
		int nPtr = event.getPointerCount();
		float x,y;
		
		// Maps screen pixels to canvas units; for example, with originX 40 and scaleX 2.0, a touch
		// at 240 gives x 100.
		x=(event.getX(pID)-GameCanvas.originX)*1.0f/GameCanvas.scaleX;
		y=(event.getY(pID)-GameCanvas.originY)*1.0f/GameCanvas.scaleY;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (i_id < GameCanvas.maxPointers) {
				selectPointer(i_id);
				target.pointerPressed((int) x, (int) y);
				pointerX[i_id]=x;
				pointerY[i_id]=y;
				pointerStates[i_id]=0;
			}

			// A first down that already carries several pointers presses the others too.
			if (nPtr>1){
				for (int i = 0; i < nPtr; i++) {
					if (i != pID) {
						i_id = event.getPointerId(i);
						x=(event.getX(i)-GameCanvas.originX)*1.0f/GameCanvas.scaleX;
						y=(event.getY(i)-GameCanvas.originY)*1.0f/GameCanvas.scaleY;

						selectPointer(i_id);
						target.pointerPressed((int) x, (int) y);
						pointerX[i_id]=x;
						pointerY[i_id]=y;
						pointerStates[i_id]=0;
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (i_id < GameCanvas.maxPointers) {
				selectPointer(i_id);
				// The release reports the last stored position, not the position in this event.
				target.pointerReleased((int) pointerX[i_id], (int) pointerY[i_id]);
				pointerStates[i_id]=1;
			}
			
			// Any other pointer still marked down is released as well, at its stored position.
			if (nPtr>1){
				for (int i = 0; i < GameCanvas.maxPointers; i++) {
					if (i!=i_id && pointerStates[i]!=1){
						selectPointer(i);
						target.pointerReleased((int) pointerX[i], (int) pointerY[i]);
						pointerStates[i]=1;
					}
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (i_id < GameCanvas.maxPointers) {
				selectPointer(i_id);
				target.pointerDragged((int) x, (int) y);
				pointerX[i_id]=x;
				pointerY[i_id]=y;
				pointerStates[i_id]=2;
			}

			if (nPtr>1){
				for (int i = 0; i < nPtr; i++) {
					if (i != pID) {
						i_id = event.getPointerId(i);
						x=(event.getX(i)-GameCanvas.originX)*1.0f/GameCanvas.scaleX;
						y=(event.getY(i)-GameCanvas.originY)*1.0f/GameCanvas.scaleY;

						// Ids at or above maxPointers have no slot, so they are skipped.
						if (i_id >= GameCanvas.maxPointers) continue;
						selectPointer(i_id);
						target.pointerDragged((int) x, (int) y);
						pointerX[i_id]=x;
						pointerY[i_id]=y;
						pointerStates[i_id]=2;
					}
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (i_id < GameCanvas.maxPointers) {
				selectPointer(i_id);
				target.pointerPressed((int) x, (int) y);
				pointerX[i_id]=x;
				pointerY[i_id]=y;
				pointerStates[i_id]=0;
			}
			// The pointers that stayed down are reported as drags at their current positions.
			for (int i = 0; i < nPtr; i++) {
				if (i != pID) {
					i_id = event.getPointerId(i);
					if (i_id >= GameCanvas.maxPointers) continue;
					x=(event.getX(i)-GameCanvas.originX)*1.0f/GameCanvas.scaleX;
					y=(event.getY(i)-GameCanvas.originY)*1.0f/GameCanvas.scaleY;

					selectPointer(i_id);
					target.pointerDragged((int) x, (int) y);
					pointerX[i_id]=x;
					pointerY[i_id]=y;
					pointerStates[i_id]=2;
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (i_id < GameCanvas.maxPointers) {
				selectPointer(i_id);
				target.pointerReleased((int) pointerX[i_id], (int) pointerY[i_id]);
				pointerStates[i_id]=1;
			}
			for (int i = 0; i < nPtr; i++) {
				if (i != pID) {
					i_id = event.getPointerId(i);
					if (i_id >= GameCanvas.maxPointers) continue;
					x=(event.getX(i)-GameCanvas.originX)*1.0f/GameCanvas.scaleX;
					y=(event.getY(i)-GameCanvas.originY)*1.0f/GameCanvas.scaleY;

					selectPointer(i_id);
					target.pointerDragged((int) x, (int) y);
					pointerX[i_id]=x;
					pointerY[i_id]=y;
					pointerStates[i_id]=2;
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// Releases every pointer not already released, at its last stored position.
			for (int i = 0; i < GameCanvas.maxPointers; i++) {
				if (pointerStates[i]!=1){
					selectPointer(i);
					target.pointerReleased((int) pointerX[i], (int) pointerY[i]);
					pointerStates[i]=1;
				}
			}
			break;
		default:
			break;
		}
		// Every event counts as handled, including unknown actions.
		return true;
	}

}
