/*
 * Turns raw one- and two-finger touch input into semantic gesture events delivered through an
 * Output callback. Each touch-down starts a numbered sequence and emits a QUERY event. The host
 * answers through classified with a region kind, and until then moves are only recorded. Events
 * that arrive after the finger lifted but before the answer are queued and replayed afterwards.
 * One stream is active at a time; shared fields hold its positions, phase and the last tap for
 * double-tap detection. The caller must poll hold with the current time for long-press events to
 * fire while the finger rests.
 */
package org.galmeza.port;

import java.util.ArrayDeque;

final class SemanticTouchControls {
	/**
	 * Classification kinds, which are also indexes into classificationName; PENDING and QUERY
	 * share 0, meaning not yet classified.
	 */
	static final int PENDING=0,QUERY=0,UI=1,LIST=2,WORLD=3,ABILITY=4,BUILDING=5,BLOCKED=6,BOOK=7,RADAR=8,
			BUILD_PANEL=9,DRAG=10,MENU=11;
	/**
	 * Event types passed as the first argument of Output.event.
	 */
	static final int TAP=1,DOUBLE_TAP=2,BOX_BEGIN=3,BOX_UPDATE=4,BOX_END=5,PAN=6,TRANSFORM=7,
			AIM_BEGIN=8,AIM_UPDATE=9,AIM_COMMIT=10,CANCEL=11,UI_CLICK=12,UI_HOLD_BEGIN=13,
			UI_HOLD_END=14,UI_SCROLL=15,ABORT=16,UI_SCALE=17,MODE=18,UI_HOVER=19,OPEN_TOOLS=20,
			RADAR_TOGGLE=21,BUILD_SWIPE=22,HOLD=23,ZOOM_RESET=24,ROTATE=25,WHEEL=26,GRAB=27,
			UI_DRAG_BEGIN=28,UI_DRAG_UPDATE=29,UI_DRAG_END=30;
	/**
	 * Durations compared against differences of the eventTime values passed in.
	 */
	static final long DOUBLE_TAP_MS=300,LONG_HOLD_MS=600,BOX_HOLD_MS=300,LOUPE_MS=120;
	/**
	 * A ROTATE fires once twist passes half a quarter turn plus the hysteresis, so the first step
	 * comes at about 45° + 10° = 55°.
	 */
	static final double TURN=Math.PI/2;
	static final double TURN_HYSTERESIS=Math.toRadians(10);
	/**
	 * A twist beyond this counts as pair movement even when the midpoint and span stay within
	 * slop.
	 */
	static final double TWIST_SLOP=Math.toRadians(12);

	interface Output{void event(int type,int sequence,float x,float y,float dx,float dy,float scale);}

	enum Phase{IDLE,WAITING,READY,PANNING,BOX,AIMING,UI_HOLD,SCROLLING,DRAGGING,PAIR,DONE}

	private final Output out;
	/**
	 * Movement threshold in coordinate units; it is also used doubled as the double-tap radius and
	 * multiplied by five as the minimum build-swipe length.
	 */
	private final float slop;
	private int sequence;
	private boolean active;
	private int kind=QUERY;
	private Phase phase=Phase.IDLE;
	private long downAt;
	private float startX,startY,x,y,sentX,sentY;
	private boolean moved,ended;
	private boolean pairMoved,pairEnded;
	private float pairStartX,pairStartY,pairX,pairY,pairSpan,sentSpan,initialSpan;
	private double pairAngle,twist;
	private long lastTapAt=-1;
	private float lastTapX,lastTapY;
	private long firstMoveAt;
	private int turns;
	private long pairAt,endedAt;
	private boolean pair;
	private boolean buildingSwipes;
	/**
	 * Accepted touch area; a down outside it is classified BLOCKED without sending a query.
	 */
	private float left,top,right=1,bottom=1;
	/**
	 * Set while drainDeferred runs, so replayed events execute instead of being queued again.
	 */
	private boolean replaying;
	// Events that arrive while an ended stream still awaits classification are queued
	// here and replayed in order once the stream has been classified.
	private static final int DEFERRED_LIMIT=128;
	private final ArrayDeque<Runnable> deferred=new ArrayDeque<>();

	SemanticTouchControls(Output out,float slop){this.out=out;this.slop=slop;}
	void bounds(float l,float t,float r,float b){left=l;top=t;right=r;bottom=b;}
	int sequence(){return sequence;}
	/**
	 * True from a down until classified answers for that sequence.
	 */
	boolean awaitingClassification(){return active&&kind==QUERY;}
	Phase phase(){return phase;}
	void buildingSwipes(boolean v){buildingSwipes=v;}
	private boolean ui(){return kind==UI||kind==LIST||kind==BOOK||kind==RADAR||
			kind==BUILD_PANEL||kind==MENU;}
	String classificationName(){
		String[] names={"PENDING","UI","LIST","WORLD","ABILITY","BUILDING","BLOCKED","BOOK",
				"RADAR","BUILD_PANEL","DRAG","MENU"};
		// A kind outside the table reports as BLOCKED.
		return kind>=0&&kind<names.length?names[kind]:"BLOCKED";
	}
	boolean active(){return active;}
	/**
	 * Returns -1 when no loupe applies, 0 once the finger has moved, and otherwise the time left
	 * until LOUPE_MS after the down; for a down at 1000 and now 1050, that is 70.
	 */
	long loupe(long now){
		if(!active||ended||pair||phase!=Phase.AIMING)return -1;
		return moved?0:Math.max(0,downAt+LOUPE_MS-now);
	}
	float fingerX(){return pair?pairX:x;}
	float fingerY(){return pair?pairY:y;}

	private static float distance(float dx,float dy){return (float)Math.hypot(dx,dy);}
	private void send(int type,float x,float y,float dx,float dy,float scale){
		out.event(type,sequence,x,y,dx,dy,scale);
	}
	private void at(int type,float x,float y){send(type,x,y,0,0,1);}
	/**
	 * True once the finger or the pair has lifted but no classification has arrived.
	 */
	private boolean endedPending(){return active&&(ended||pairEnded)&&kind==QUERY;}
	// Keeps event order: once something is queued, later events queue behind it.
	// A full queue aborts the whole stream.
	private boolean defer(Runnable event){
		// Events run directly while replaying, or when nothing is queued and no ended stream is
		// waiting.
		if(replaying||deferred.isEmpty()&&!endedPending())return false;
		// Returning true after abort drops this event along with the cleared queue.
		if(deferred.size()==DEFERRED_LIMIT){abort();return true;}
		deferred.addLast(event);
		return true;
	}
	private void drainDeferred(){
		replaying=true;
		try{
			while(!deferred.isEmpty()&&!endedPending())deferred.removeFirst().run();
		}finally{replaying=false;}
	}

	void down(float rawX,float rawY,long eventTime){
		if(defer(()->down(rawX,rawY,eventTime)))return;
		// Any previous stream that is still active gets an ABORT before the new sequence starts.
		abortCurrent();
		// Wraps to 1, so sequence numbers stay positive; answers for an older sequence are ignored
		// in classified.
		sequence=sequence==Integer.MAX_VALUE?1:sequence+1;
		active=true;kind=QUERY;phase=Phase.WAITING;
		sentX=x=startX=rawX;sentY=y=startY=rawY;downAt=eventTime;firstMoveAt=-1;
		// A BLOCKED stream stays active but emits nothing, and its up simply ends it.
		if(rawX<left||rawX>right||rawY<top||rawY>bottom){
			kind=BLOCKED;phase=Phase.DONE;return;
		}
		at(QUERY,rawX,rawY);
	}

	void classified(int seq,int type){
		// Stale, repeated or QUERY answers are ignored.
		if(!active||seq!=sequence||kind!=QUERY||type==QUERY)return;
		kind=type;phase=Phase.READY;
		if(kind!=BLOCKED){
			// A type outside UI..MENU ends the stream without emitting a gesture.
			if(kind<UI||kind>MENU){phase=Phase.DONE;if(ended||pairEnded)active=false;drainDeferred();return;}
			// A second finger that went down before classification goes straight into pair
			// handling.
			if(pair){
				beginPair();
				if(pairEnded)finishPair();
				drainDeferred();return;
			}else if(kind==ABILITY||kind==BUILDING){phase=Phase.AIMING;at(AIM_BEGIN,startX,startY);}
			else if(kind==DRAG){phase=Phase.DRAGGING;at(UI_DRAG_BEGIN,startX,startY);}
			// Reports whatever movement was recorded while waiting.
			movement();
			// The up arrived before classification, so the gesture completes now.
			if(ended)finish();
			drainDeferred();return;
		}
		phase=Phase.DONE;
		if(ended||pairEnded)active=false;
		drainDeferred();
	}

	void move(float rawX,float rawY,long eventTime){
		if(defer(()->move(rawX,rawY,eventTime)))return;
		if(!active||ended||pair)return;
		x=rawX;y=rawY;
		// After a stream is done, only UI and MENU touches keep receiving hover positions.
		if(phase==Phase.DONE){if(kind==UI||kind==MENU)at(UI_HOVER,x,y);return;}
		// moved latches once the finger leaves the slop radius; firstMoveAt decides between pan,
		// box and hold for world touches.
		if(!moved&&distance(x-startX,y-startY)>slop){moved=true;firstMoveAt=eventTime;}
		// Before classification only the position is recorded.
		if(kind!=QUERY)movement();
	}

	/**
	 * sentX and sentY hold the last reported position, so PAN and scroll deltas are incremental.
	 */
	private void movement(){
		if(!active||phase==Phase.DONE){return;}
		if(phase==Phase.DRAGGING){if(x!=sentX||y!=sentY)at(UI_DRAG_UPDATE,x,y);}
		else if(phase==Phase.AIMING){
			if(x!=sentX||y!=sentY)at(AIM_UPDATE,x,y);
		}else if(kind==RADAR&&moved){
			phase=Phase.PANNING;
			if(x!=sentX||y!=sentY)send(PAN,startX,startY,x-sentX,y-sentY,1);
		}else if(kind==UI||kind==BOOK||kind==RADAR||kind==BUILD_PANEL||kind==MENU){
			if(moved){
				if(phase==Phase.UI_HOLD)at(UI_HOLD_END,x,y);
				phase=Phase.DONE;
			}
			if(x!=sentX||y!=sentY)at(UI_HOVER,x,y);
		}else if(kind==LIST){
			if(moved){
				if(phase==Phase.UI_HOLD)at(UI_HOLD_END,x,y);
				phase=Phase.SCROLLING;if(x!=sentX||y!=sentY)send(UI_SCROLL,startX,startY,x-sentX,y-sentY,1);
			}
		}else if(kind==WORLD&&moved){
			// The first movement is judged by how long the finger rested before moving. With a
			// down at 0, a first move at 100 pans, at 400 starts a box, and at 700 is a hold.
			if(phase==Phase.READY){
				// A drag breaks any pending double tap.
				lastTapAt=-1;
				long held=firstMoveAt-downAt;
				if(held>=LONG_HOLD_MS){at(HOLD,startX,startY);phase=Phase.DONE;return;}
				if(held>=BOX_HOLD_MS){phase=Phase.BOX;at(BOX_BEGIN,startX,startY);}
				else phase=Phase.PANNING;
			}
			if(phase==Phase.BOX)at(BOX_UPDATE,x,y);
			else if(phase==Phase.PANNING&&(x!=sentX||y!=sentY))send(PAN,x,y,x-sentX,y-sentY,1);
		}
		// Updated on every call, even in phases that send nothing.
		sentX=x;sentY=y;
	}

	/**
	 * Must be polled by the caller; the DONE or UI_HOLD phase it sets keeps it from firing twice.
	 */
	void hold(long now){
		if(!active||ended||pair||moved||kind==QUERY||phase==Phase.DONE||now-downAt<LONG_HOLD_MS)return;
		if(kind==BOOK){at(OPEN_TOOLS,startX,startY);phase=Phase.DONE;}
		else if(kind==RADAR){at(HOLD,startX,startY);phase=Phase.DONE;}
		else if(ui()&&phase!=Phase.UI_HOLD){
			phase=Phase.UI_HOLD;at(UI_HOLD_BEGIN,startX,startY);
		}else if(kind==WORLD){
			at(HOLD,startX,startY);lastTapAt=-1;phase=Phase.DONE;
		}
		else if(kind==ABILITY||kind==BUILDING){at(CANCEL,startX,startY);lastTapAt=-1;phase=Phase.DONE;}
	}

	/**
	 * Fed through move first, so the lift position counts toward slop and deltas.
	 */
	void up(float rawX,float rawY,long eventTime){
		if(defer(()->up(rawX,rawY,eventTime)))return;
		// A single up is ignored during a pair; pointerUp ends a pair.
		if(!active||pair)return;
		move(rawX,rawY,eventTime);
		ended=true;endedAt=eventTime;
		if(kind!=QUERY)finish();
	}

	private void finish(){
		// A horizontal build-panel swipe needs at least 5×slop of travel and more than 1.5× the
		// vertical travel; with slop 10, dx 60 and dy 30 qualify (60 ≥ 50 and 60 > 45).
		if(kind==BUILD_PANEL&&buildingSwipes&&moved&&Math.abs(x-startX)>=slop*5&&
				Math.abs(x-startX)>Math.abs(y-startY)*1.5){
			send(BUILD_SWIPE,startX,startY,x-startX,0,1);active=false;phase=Phase.IDLE;return;
		}
		// Branch order matters: MENU and RADAR checks come before the phase-based endings.
		if(kind==MENU&&(moved||endedAt-downAt<LONG_HOLD_MS))at(UI_CLICK,x,y);
		else if(kind==RADAR&&phase==Phase.PANNING)at(UI_HOLD_END,x,y);
		else if(phase==Phase.DRAGGING)at(UI_DRAG_END,x,y);
		else if(phase==Phase.AIMING)at(moved||endedAt-downAt<LONG_HOLD_MS?AIM_COMMIT:CANCEL,x,y);
		else if(phase==Phase.BOX)at(BOX_END,x,y);
		else if(phase==Phase.UI_HOLD||phase==Phase.SCROLLING)at(UI_HOLD_END,x,y);
		else if(phase==Phase.DONE&&ui())at(UI_HOLD_END,x,y);
		else if(phase==Phase.READY){
			// A still release after LONG_HOLD_MS counts as a hold even if hold was never polled.
			if(endedAt-downAt>=LONG_HOLD_MS){
				if(kind==WORLD||kind==RADAR)at(HOLD,startX,startY);
				else if(kind==BOOK)at(OPEN_TOOLS,startX,startY);
				else if(ui()){
					at(UI_HOLD_BEGIN,startX,startY);at(UI_HOLD_END,x,y);
				}
			}else{
				if(ui()){lastTapAt=-1;at(UI_CLICK,x,y);}
				else if(kind==WORLD){
					// A double tap needs the previous tap within DOUBLE_TAP_MS and 2×slop. Taps
					// ending at 1000 and 1250 give DOUBLE_TAP; clearing lastTapAt makes a third
					// tap single.
					boolean doubleTap=lastTapAt>=0&&endedAt-lastTapAt>=0&&
							endedAt-lastTapAt<=DOUBLE_TAP_MS&&
							distance(x-lastTapX,y-lastTapY)<=slop*2;
					at(doubleTap?DOUBLE_TAP:TAP,x,y);
					lastTapAt=doubleTap?-1:endedAt;lastTapX=x;lastTapY=y;
				}
			}
		}
		active=false;phase=Phase.IDLE;
	}

	/**
	 * The pair is tracked by its midpoint, span and angle; the span is clamped to at least 1 so
	 * the pinch scale never divides by zero.
	 */
	void secondDown(float x1,float y1,float x2,float y2,long eventTime){
		if(defer(()->secondDown(x1,y1,x2,y2,eventTime)))return;
		if(!active||ended||phase==Phase.DONE)return;
		// A finger that had already moved makes the pair count as moved at once.
		pair=true;pairMoved=moved;pairAt=eventTime;
		pairStartX=pairX=(x1+x2)/2;pairStartY=pairY=(y1+y2)/2;
		float dx=x2-x1,dy=y2-y1;pairSpan=sentSpan=initialSpan=Math.max(1,distance(dx,dy));
		pairAngle=Math.atan2(dy,dx);twist=0;turns=0;
		// Before classification, classified calls beginPair instead.
		if(kind!=QUERY)beginPair();
	}

	/**
	 * Aiming is cancelled, UI kinds abort, and world touches switch to two-finger transforms
	 * measured from the pair's starting midpoint.
	 */
	private void beginPair(){
		lastTapAt=-1;
		if(kind==ABILITY||kind==BUILDING){at(CANCEL,x,y);phase=Phase.DONE;}
		else if(kind!=WORLD){
			if(phase==Phase.UI_HOLD)at(UI_HOLD_END,x,y);
			at(ABORT,x,y);phase=Phase.PAIR;
		}
		else{
			if(phase==Phase.BOX)at(ABORT,x,y);
			phase=Phase.PAIR;sentX=pairStartX;sentY=pairStartY;pairMovement();
		}
	}

	void pairMove(float x1,float y1,float x2,float y2){
		if(defer(()->pairMove(x1,y1,x2,y2)))return;
		if(!active||!pair||pairEnded||phase==Phase.DONE)return;
		pairX=(x1+x2)/2;pairY=(y1+y2)/2;pairSpan=Math.max(1,distance(x2-x1,y2-y1));
		// The angle step is normalised to [-π, π], so crossing the atan2 wrap from 179° to -179°
		// adds +2°, not -358°.
		double angle=Math.atan2(y2-y1,x2-x1),delta=angle-pairAngle;
		while(delta>Math.PI)delta-=Math.PI*2;
		while(delta<-Math.PI)delta+=Math.PI*2;
		pairAngle=angle;twist+=delta;
		if(distance(pairX-pairStartX,pairY-pairStartY)>slop||Math.abs(pairSpan-initialSpan)>slop||
				Math.abs(twist)>TWIST_SLOP)pairMoved=true;
		// Before classification only the pair state is recorded.
		if(kind!=QUERY&&phase==Phase.PAIR)pairMovement();
	}

	private void pairMovement(){
		if(!pairMoved){return;}
		if(kind==WORLD){
			// Scale is relative to the last sent span, so the product of all sent scales equals
			// current span over initial span.
			send(TRANSFORM,pairX,pairY,pairX-sentX,pairY-sentY,pairSpan/sentSpan);
			sentX=pairX;sentY=pairY;sentSpan=pairSpan;
			// turns counts ROTATE steps already sent, and the loops can send several at once. With
			// TURN ≈ 1.571, a twist of 1.2 exceeds 0.960 and sends one step; stepping back needs
			// twist ≤ 0.611.
			while(twist>=(turns+.5)*TURN+TURN_HYSTERESIS){turns++;send(ROTATE,pairX,pairY,1,0,1);}
			while(twist<=(turns-.5)*TURN-TURN_HYSTERESIS){turns--;send(ROTATE,pairX,pairY,-1,0,1);}
		}
	}

	/**
	 * The first lift of either finger ends the whole two-finger stream.
	 */
	void pointerUp(long eventTime){
		if(defer(()->pointerUp(eventTime)))return;
		if(!active||!pair||pairEnded)return;
		pairEnded=true;endedAt=eventTime;
		if(kind!=QUERY)finishPair();
	}

	private void finishPair(){
		// A still two-finger tap lifted within 350 of the second down toggles the radar on RADAR
		// and cancels elsewhere.
		if(phase==Phase.PAIR&&!pairMoved&&endedAt-pairAt<350)
			at(kind==RADAR?RADAR_TOGGLE:CANCEL,pairX,pairY);
		active=false;phase=Phase.IDLE;
	}

	/**
	 * Also drops every queued event.
	 */
	void abort(){
		deferred.clear();
		abortCurrent();
	}
	private void abortCurrent(){
		if(active){at(ABORT,x,y);lastTapAt=-1;}
		// Bounds, buildingSwipes and the last tap position survive the reset.
		pairMoved=moved=pairEnded=ended=pair=active=false;kind=QUERY;phase=Phase.IDLE;
	}
}
