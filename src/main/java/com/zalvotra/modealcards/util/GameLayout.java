/*
 * Lays out card views on the game table screen reached through Constant.monopolyTableScreen. It
 * covers the deck 1 stack, the top card of deck 2, player 1's hand and money rows, and each seat's
 * property columns (seats 1–5). Most public methods post their work through activity.runOnUiThread
 * and can be called from any thread. layoutProperties, layoutPopUpProperties and layoutPopUpMoney
 * change views directly, so callers must already be on the UI thread. Rows that are too wide
 * overlap through the negative right margin from calculatePadding, and columns overlap through
 * negative bottom margins. Per-seat card sizes and running row widths are shared state on the
 * screen: the first property card sets them and later calls read them.
 */
package com.zalvotra.modealcards.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.util.bean.PlayerCardBean;
import com.zalvotra.modealcards.util.card.CardView;
import com.zalvotra.modealcards.util.service.PlayerCardService;
import com.zalvotra.modealcards.util.service.PlayerService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameLayout {
	private static Logger log = LoggerFactory.getLogger(GameLayout.class);
	/**
	 * Used to post work to the UI thread and as the Context for the LinearLayouts created here.
	 */
	private AppCompatActivity activity;

	public GameLayout(AppCompatActivity activity){
		this.activity = activity;
	}
	
	/**
	 * When no deck 1 card has this key, only the two log lines run. Otherwise the card's view
	 * leaves the layout and the stack, the "Total: n" label shows the stack size after removal,
	 * and updateDeck1 redraws what is left.
	 */
	public void removeDeck1Card(int key){
		log.info("removeDeck1Card key "+key);
		View v = Constant.monopolyTableScreen.getmStackCardsDeck1(key);
		if(v!=null){
			log.info("found removeDeck1Card: " + key);
			Constant.monopolyTableScreen.removeViewmLayout1(v);
			Constant.monopolyTableScreen.removemStackCardsDeck1(key);
			StringBuilder sb = new StringBuilder();
		    sb.append("Total: ").append(Constant.monopolyTableScreen.getmStackCardsDeck1().size());
		    Constant.monopolyTableScreen.getTvTotalDeck1().setText(sb.toString());
		    sb.setLength(0);
		    updateDeck1();
		}
		log.info("end removeDeck1Card "+key);
	}

	/**
	 * Rebuilds mLayout1 from the deck 1 stack on the UI thread. When the layout has children,
	 * every card gets params of twice the layout's width and three times its height, and the
	 * layout is cleared first. When the layout is empty, params stays null and is passed on as
	 * null.
	 */
	public void updateDeck1() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				int childcount = Constant.monopolyTableScreen.getmLayout1().getChildCount();
				RelativeLayout.LayoutParams params = null;
				if(childcount > 0) {
					params = new RelativeLayout.LayoutParams(
							Constant.monopolyTableScreen.getmLayout1().getWidth()*2, Constant.monopolyTableScreen.getmLayout1().getHeight()*3);

					params.topMargin = 0;
					params.leftMargin = 0;
					Constant.monopolyTableScreen.removeAllmLayout1();
				}

				// The translation index starts at 1 and rises only for non-null cards, so the
				// drawn cards get consecutive offsets 1..n with no gaps.
				int t = 1;

				// only the last 20 cards of the deck are drawn
				int start = 0, end = Constant.monopolyTableScreen.getmStackCardsDeck1().size();
				// With 25 cards, start is 5 and positions 5..24 are drawn with offsets 1..20. With
				// 20 or fewer, every card is drawn.
				if(Constant.monopolyTableScreen.getmStackCardsDeck1().size()>20){
					start = Constant.monopolyTableScreen.getmStackCardsDeck1().size()-20;
				}

				for(int i=start;i<end;i++) {
					 CardView cv = Constant.monopolyTableScreen.getmStackCardsDeck1().valueAt(i);
					 if(cv!=null) {
						 cv.updateTranslation(t);
						 cv.invalidate();
						 // Adds the object returned by cv.clone() to the layout, not cv itself,
						 // with the shared params built above.
						 Constant.monopolyTableScreen.addmLayout1((View)cv.clone(),params);
						 Constant.recycleBitmap(cv);
						 t++;
					 }
				}
			}
		});
	}

	/**
	 * Always clears mLayout2, then shows only a new CardView for the card returned by
	 * PlayerCardService.findLastPlayerCard(Constant.ZERO, 2). When that lookup returns null, deck
	 * 2's area stays empty. Unlike updateDeck1, the params are built even when the layout had no
	 * children.
	 */
	public void updateDeck2() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				log.info("MonopolyTableScreen.mLayout2.getChildCount " + Constant.monopolyTableScreen.getmLayout2().getChildCount());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					Constant.monopolyTableScreen.getmLayout2().getWidth()*2, Constant.monopolyTableScreen.getmLayout2().getHeight()*3);

				params.topMargin = 0;
				params.leftMargin = 0;
				Constant.monopolyTableScreen.removeAllmLayout2();

				PlayerCardBean latestDeck2 = PlayerCardService.findLastPlayerCard(Constant.ZERO, 2);
				if (latestDeck2 != null) {
					CardView cv = new CardView(activity, latestDeck2.getCardKey(), 2);
					cv.updateTranslation(1);
					cv.setPadding(Constant.monopolyTableScreen.getmHorizontalPadding(),
							Constant.monopolyTableScreen.getmVerticalPadding(),
							Constant.monopolyTableScreen.getmHorizontalPadding(),
							Constant.monopolyTableScreen.getmVerticalPadding());
					cv.invalidate();
					log.info("latestDeck2.getCardKey() " + latestDeck2.getCardKey());
					Constant.monopolyTableScreen.addmLayout2(cv, params);
					log.info("MonopolyTableScreen.mLayout2.getChildCount " + Constant.monopolyTableScreen.getmLayout2().getChildCount());

					Constant.recycleBitmap(cv);
				}

			}
		});
	}

	/**
	 * Swaps the image of the hand card at handposition for a copy turned 180 degrees. Each call
	 * starts from the current image, so two calls bring the card back upright. The child must be
	 * an ImageView showing a BitmapDrawable, and an index with no child makes iv null, which fails
	 * at getDrawable.
	 */
	public void updateHandCardRotate(int handposition){
		final int position = handposition;
		activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	log.info("updateHandCardRotate position "+position);

				ViewGroup vp = Constant.monopolyTableScreen.getP1HandLayout();
				if(vp != null) {
					View v = vp.getChildAt(position);
					ImageView iv = (ImageView) v;

					Matrix matrix = new Matrix();
					matrix.postRotate(180);

					Bitmap myImg = ((BitmapDrawable) iv.getDrawable()).getBitmap();

					// Passing true for filter smooths the result; the rotated image is a new
					// Bitmap built from myImg.
					Bitmap rotated = Bitmap.createBitmap(myImg, 0, 0, myImg.getWidth(), myImg.getHeight(), matrix, true);

					iv.setImageBitmap(rotated);
					iv.invalidate();
					Constant.recycleBitmap(iv);
					vp.invalidate();
				}
				log.info("updateHandCardRotate end");
	        }
		});	
	}
	
	
	
	/**
	 * Resizes every player 1 money card to a 2:3 width-to-height ratio of the row's height; for
	 * example, height 150 gives width ceil(100.0) = 100. Each card's tag is set to its index, its
	 * margins to zero, and its listener reapplied with a 1-based index. All children share one
	 * params object, which is fine because every child gets identical values.
	 */
	public void updatePlayer1MoneyCard(){
		activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	    		android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams((int) Math.ceil(Constant.monopolyTableScreen.getP1MoneyLayout().getHeight()/1.5)
	    				,Constant.monopolyTableScreen.getP1MoneyLayout().getHeight());
	        	int childcount = Constant.monopolyTableScreen.getP1MoneyLayout().getChildCount();
	        	View v;

	        	for(int i=0;i<childcount;i++){
					v = Constant.monopolyTableScreen.getP1MoneyLayout().getChildAt(i);
					v.setTag(i);
					lp.setMargins(0, 0, 0, 0);
					v.setLayoutParams(lp);
					v.invalidate();
					Constant.recycleBitmap(v);
					Constant.gameMethod.applyListener(v, i+1,0);
	        	}
	        	Constant.monopolyTableScreen.getP1MoneyLayout().invalidate();
	        }
		});	
	}
	
	/**
	 * parent holds one vertical LinearLayout column per property group, propPosition picks the
	 * column, and position is the seat 1–5. An empty parent gets its first column, which also
	 * stores that seat's card size and resets its row-width total. A propPosition past the end
	 * appends a new column. Otherwise iv joins the existing column, which is restacked. In every
	 * case the other columns' spacing is recomputed.
	 */
	public void layoutProperties(ViewGroup parent,int propPosition,ImageView iv,int position){
		int childcount = parent.getChildCount();
		// The integer division runs before Math.ceil, so the result is the floor of three
		// quarters: height 201 gives 603/4 = 150.
		int cardHeight = (int) Math.ceil((parent.getHeight()*3)/4);
		if(childcount==Constant.ZERO){
				LinearLayout ly = new LinearLayout(activity);
				ly.setOrientation(LinearLayout.VERTICAL);
				iv.setTag(Constant.ZERO);

				// Cards keep a 2:3 ratio: cardHeight 150 gives width ceil(100.0) = 100. The same
				// numbers are stored below as the seat's card size.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) Math.ceil(cardHeight/1.5), cardHeight);
				iv.invalidate();
				ly.addView(iv, lp);
				ly.invalidate();
				parent.addView(ly);
				Constant.gameMethod.applyViewListener(ly, Constant.ZERO, position);
				parent.invalidate();

				if (position == Constant.ONE) {
					Constant.monopolyTableScreen.setP1CardWidth((int) Math.ceil(cardHeight / 1.5));
					Constant.monopolyTableScreen.setP1CardHeight(cardHeight);
				} else {
					Constant.monopolyTableScreen.setOtherCardWidth((int) Math.ceil(cardHeight / 1.5));
					Constant.monopolyTableScreen.setOtherCardHeight(cardHeight);
				}
				addTomWidth(position, true);				
		}
		else {
			// childcount was read before this append. With 3 columns and propPosition 3, the new
			// column is added, but the loop below only visits columns 0..2, and i never equals
			// propPosition.
			if((propPosition+1) > parent.getChildCount()) {
				android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams((int) Math.ceil(cardHeight/1.5), cardHeight);
				LinearLayout ly = new LinearLayout(activity);
				ly.setOrientation(LinearLayout.VERTICAL);
				iv.setTag(propPosition);
				iv.invalidate();
				ly.addView(iv, lp);
				ly.invalidate();
				parent.addView(ly);
				parent.invalidate();
				log.info("propPosition "+propPosition);
				Constant.gameMethod.applyViewListener(ly, propPosition, position);
				addTomWidth(position,false);
			}
			
		    // count is incremented in the loop but never read.
		    int cardWidth = 0;
			int count = 0;
			int totalFilledProp = 0;        	
        	
        	int lyWidth = parent.getWidth();
        	int lyHeight = parent.getHeight();
        	
			for(int i=0;i<childcount;i++){
				View child = parent.getChildAt(i);

				if(i==propPosition){
					android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams((int) Math.ceil(cardHeight/1.5), cardHeight);
					iv.invalidate();
					((ViewGroup) child).addView(iv, lp);
 					
					updatePositionProperty((ViewGroup) child,lyHeight,position);
					Constant.gameMethod.applyViewListener((ViewGroup) child, propPosition, position);

				} else {
					// Picks the seat's running row width and card width. Player 1 has its own card
					// width, and seats 2–5 share the other-card width. Any other seat value keeps
					// the previous values, which start at 0.
					switch(position){
						case Constant.ONE:
							totalFilledProp = Constant.monopolyTableScreen.getmWidthP1Ly1();
							cardWidth = Constant.monopolyTableScreen.getP1CardWidth();
							break;
						case Constant.TWO:
							totalFilledProp = Constant.monopolyTableScreen.getmWidthP2Ly();
							cardWidth = Constant.monopolyTableScreen.getOtherCardWidth();
							break;
						case Constant.THREE:
							totalFilledProp = Constant.monopolyTableScreen.getmWidthP3Ly();
							cardWidth = Constant.monopolyTableScreen.getOtherCardWidth();
							break;
						case Constant.FOUR:
							totalFilledProp = Constant.monopolyTableScreen.getmWidthP4Ly();
							cardWidth = Constant.monopolyTableScreen.getOtherCardWidth();
							break;
						case Constant.FIVE:
							totalFilledProp = Constant.monopolyTableScreen.getmWidthP5Ly();
							cardWidth = Constant.monopolyTableScreen.getOtherCardWidth();
							break;
					}
					// Columns other than the target get the full parent height rather than
					// cardHeight.
					android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams((int) Math.ceil(cardHeight/1.5), lyHeight);

	        		int padding = calculatePadding(totalFilledProp,lyWidth,cardWidth,childcount);
	        		
					if(padding > 0){
						// The integer division makes Math.ceil a no-op: 7 columns give
						// hideChildCount 2, so columns with index up to 2 take this branch.
						int hideChildCount = (int) Math.ceil(childcount / 3);

						if(i <= hideChildCount){
							lp.setMargins(0, 0, -cardWidth + 3, 0);
						} else {
							// For later columns, padding is recomputed as if the row lost 3 pixels
							// per hidden column and only the remaining columns share the width.
							padding = calculatePadding(totalFilledProp,(lyWidth-(hideChildCount*3)),cardWidth,(childcount-hideChildCount));
						}
					}
	
					// The last column keeps no right margin, so the overlap only happens between
					// columns and the row ends with a full card.
					if(i!=childcount-1){
						lp.setMargins(0, 0, padding, 0);
					}
					child.setTag(i);
					child.setLayoutParams(lp);
					child.invalidate();
					Constant.recycleBitmap(child);
				}
				// Reapplied for every column, the target included, so listeners always see current
				// indexes after the restack.
				Constant.gameMethod.applyViewListener(((ViewGroup) child), i, position);

				count++;
			}
		}
		
		parent.invalidate();
	}
	
	/**
	 * Keeps each seat's running row width. isFirst resets it to one card width, and any other call
	 * adds one card width, so three player 1 columns of width 100 total 300. Seat values outside
	 * 1–5 are ignored. layoutProperties reads this total as totFilledWidth for calculatePadding.
	 */
	private void addTomWidth(final int position,boolean isFirst){
		
		switch(position){
		case Constant.ONE:
			if(isFirst){
				Constant.monopolyTableScreen.setmWidthP1Ly1(Constant.monopolyTableScreen.getP1CardWidth());
			} else {
				Constant.monopolyTableScreen.setmWidthP1Ly1(Constant.monopolyTableScreen.getmWidthP1Ly1()+Constant.monopolyTableScreen.getP1CardWidth());
			}
			break;
		case Constant.TWO:
			if(isFirst){
				Constant.monopolyTableScreen.setmWidthP2Ly(Constant.monopolyTableScreen.getOtherCardWidth());
			} else {
				Constant.monopolyTableScreen.setmWidthP2Ly(Constant.monopolyTableScreen.getmWidthP2Ly()+Constant.monopolyTableScreen.getOtherCardWidth());
			}
			break;
		case Constant.THREE:
			if(isFirst){
				Constant.monopolyTableScreen.setmWidthP3Ly(Constant.monopolyTableScreen.getOtherCardWidth());
			} else {
				Constant.monopolyTableScreen.setmWidthP3Ly(Constant.monopolyTableScreen.getmWidthP3Ly()+Constant.monopolyTableScreen.getOtherCardWidth());
			}
			break;
		case Constant.FOUR:
			if(isFirst){
				Constant.monopolyTableScreen.setmWidthP4Ly(Constant.monopolyTableScreen.getOtherCardWidth());
			} else {
				Constant.monopolyTableScreen.setmWidthP4Ly(Constant.monopolyTableScreen.getmWidthP4Ly()+Constant.monopolyTableScreen.getOtherCardWidth());
			}
			break;
		case Constant.FIVE:
			if(isFirst){
				Constant.monopolyTableScreen.setmWidthP5Ly(Constant.monopolyTableScreen.getOtherCardWidth());
			} else {
				Constant.monopolyTableScreen.setmWidthP5Ly(Constant.monopolyTableScreen.getmWidthP5Ly()+Constant.monopolyTableScreen.getOtherCardWidth());
			}
			break;
		}
	}
	
	/**
	 * Overlaps the cards of one column so the whole stack fits lyHeight, using a negative bottom
	 * margin on every card but the last. With one card, padding stays 0 and the loop changes
	 * nothing, because that card is the last.
	 */
	private void updatePositionProperty(ViewGroup ly,int lyHeight,int position){
		int childcount = ly.getChildCount();
		int padding = 0, cardHeight = 0;
		if(childcount>Constant.ONE){

			switch(position){
			case Constant.ONE:
				cardHeight = Constant.monopolyTableScreen.getP1CardHeight();
				break;
			case Constant.TWO:
			case Constant.THREE:
			case Constant.FOUR:
			case Constant.FIVE:
				cardHeight = Constant.monopolyTableScreen.getOtherCardHeight();
				break;
			}

			// negative bottom margin so the stacked cards fit the layout height
			int totHeight = cardHeight * childcount;
			// Example: cardHeight 150, 3 cards and lyHeight 200 give totHeight 450, t 250 and
			// padding -ceil(125.0) = -125. The two upper cards then each show 25 pixels, and 25 +
			// 25 + 150 = 200.
			int t = totHeight - lyHeight;
			if(childcount>Constant.ONE){
				padding = -(int) Math.ceil(t/((childcount-1)*1.0));
			}
		}
		
		// The last child keeps its params at full size and is drawn after the others, so it shows
		// on top of the stack.
		for(int i=0;i<childcount;i++){
			if(i!=childcount-1){
				log.info("i "+i);
				View v = ly.getChildAt(i);
				
				v.setTag(i);
				// Sizes come from lyHeight here, not from the stored card height used for the
				// margin. The two match when lyHeight equals the height the first card was sized
				// from.
				android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams((int) Math.ceil(((lyHeight*3)/4)/1.5)
				,(int) Math.ceil((lyHeight*3)/4));

				lp.setMargins(0, 0, 0, padding);
				v.setLayoutParams(lp);
				v.invalidate();
				Constant.recycleBitmap(v);
			}
		}
		
		ly.invalidate();
	}
	
	/**
	 * Relays out player 1's hand as one overlapping row on the UI thread and does nothing for an
	 * empty hand. The card width is read from the first child's current measured width, while each
	 * card's params come from the hand layout's height at a 2:3 ratio.
	 */
	public void updateHandCard(){
		activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	    		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) Math.ceil(Constant.monopolyTableScreen.getP1HandLayout().getHeight()/1.5)
	    				,Constant.monopolyTableScreen.getP1HandLayout().getHeight());
	            int childcount = Constant.monopolyTableScreen.getP1HandLayout().getChildCount();
	        	View v;
	        	int padding;
	        	if(childcount>0) {
					int lyWidth = Constant.monopolyTableScreen.getP1HandLayout().getWidth();
					double cardWidth = Constant.monopolyTableScreen.getP1HandLayout().getChildAt(0).getWidth() * 1.0;
					double totFilledWidth = cardWidth * childcount;

					padding = calculatePadding(totFilledWidth, lyWidth, cardWidth, childcount);

					for (int i = 0; i < childcount; i++) {
						v = Constant.monopolyTableScreen.getP1HandLayout().getChildAt(i);
						v.setTag(i);
						// Each child gets its own params object. With a shared object, the last
						// child would keep the margin written for the card before it instead of
						// having none.
						lp = new LinearLayout.LayoutParams(lp.width, lp.height);
						if (i != childcount - 1) {
							lp.setMargins(0, 0, padding, 0);
						}
						v.setLayoutParams(lp);
						v.invalidate();

						Constant.recycleBitmap(v);
					}

					Constant.monopolyTableScreen.getP1HandLayout().invalidate();
				}
	        }
		});	
	}	
	
	// negative right margin that makes the cards overlap when they don't fit the layout width
	private int calculatePadding(double totFilledWidth,int lyWidth,double cardWidth,int childcount){
		// Returns 0 when the cards fit, and a negative right margin otherwise. Example: lyWidth
		// 500, cardWidth 100 and 7 cards give totFilledWidth 700 and t = ceil(200/7) = 29. Then
		// padding = -(29 + ceil(100/14) = 8) = -37, and the row measures ceil(63*6 + 100) = 478,
		// which fits, so -37 is kept. If the row still exceeded lyWidth, the excess would be
		// spread over the childcount-1 gaps.
		int padding = 0;
		if(totFilledWidth >= lyWidth){
			log.info("<<< totFilledWidth - lyWidth >>>: "+(totFilledWidth-lyWidth));
			log.info("<<< ((totFilledWidth - lyWidth)/cardWidth)) >>>: "+((totFilledWidth-lyWidth)/childcount));
			log.info("<<< (int) Math.ceil((totFilledWidth - lyWidth)/childcount) >>>: "+((int)Math.ceil((totFilledWidth-lyWidth)/childcount)));
			int t = (int)Math.ceil((totFilledWidth-lyWidth)/childcount);
			padding = -(t+(int)Math.ceil(cardWidth/(childcount*2)));

			int temp = (int)Math.ceil((cardWidth+padding) * (childcount-1) + cardWidth);
			// With a single card there are no gaps to shrink, so this step is skipped, and the
			// lone card may stay wider than the layout.
			if(temp > lyWidth && (childcount-1)>0){
				padding = padding - (int)Math.ceil((temp - lyWidth)/((childcount-1)*1.0));
			}
		}
		return padding;
	}
	
	/**
	 * updateHandCard posts its own runnable, so the new spacing is applied in a later UI pass,
	 * after this removal has run.
	 */
	public void updateRemoveHand(final int indexNumber){
		activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	log.info("remove hand: "+indexNumber);
				Constant.monopolyTableScreen.removeP1HandLayout(indexNumber);
	        	updateHandCard();
	        }
		});
	}
	
	/**
	 * Seats 1–5 each have a property layout; other values do nothing.
	 */
	public void clearPropertyLayout(final int playerPosition){
		activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	switch(playerPosition){
	    		case Constant.ONE:
					Constant.monopolyTableScreen.removeAllP1PropertyLayout();
					break;
	    		case Constant.TWO:
					Constant.monopolyTableScreen.removeAllP2PropertyLayout();
	    			break;
	    		case Constant.THREE:
					Constant.monopolyTableScreen.removeAllP3PropertyLayout();
	    			break;
	    		case Constant.FOUR:
					Constant.monopolyTableScreen.removeAllP4PropertyLayout();
	    			break;
	    		case Constant.FIVE:
					Constant.monopolyTableScreen.removeAllP5PropertyLayout();
	    			break;
	    		}	        	
	        }
		});
	}

	/**
	 * Only seat 1 has a hand layout here; any other seat value is a no-op.
	 */
	public void clearHandLayout(final int playerPosition){
		activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	switch(playerPosition){
	    		case Constant.ONE:
					Constant.monopolyTableScreen.removeAllP1HandLayout();
	        		break;	    		
	    		}        	
	        }
		});
	}
	
	/**
	 * Blanks the seat's name and money labels when its money TextView exists. Only seat 1 also
	 * blanks the action count and removes its money card row.
	 */
	private void clearMoneyLayout(final int playerPosition){
		activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	switch(playerPosition){
	        	case Constant.ONE:
					if(Constant.monopolyTableScreen.getTvMoneyPlayer1()!=null){
						Constant.monopolyTableScreen.getTvMoneyPlayer1().setText("");
						Constant.monopolyTableScreen.getTvPlayer1().setText("");
						Constant.monopolyTableScreen.getTvPlayer1CountAction().setText("");
						Constant.monopolyTableScreen.removeAllP1MoneyLayout();
	        		}
	        		break;
	        	case Constant.TWO:
					if(Constant.monopolyTableScreen.getTvMoneyPlayer2()!=null){
						Constant.monopolyTableScreen.getTvMoneyPlayer2().setText("");
						Constant.monopolyTableScreen.getTvPlayer2().setText("");
					}
	        		break;
	        	case Constant.THREE:
					if(Constant.monopolyTableScreen.getTvMoneyPlayer3()!=null){
						Constant.monopolyTableScreen.getTvMoneyPlayer3().setText("");
						Constant.monopolyTableScreen.getTvPlayer3().setText("");
					}
	        		break;
	        	case Constant.FOUR:
					if(Constant.monopolyTableScreen.getTvMoneyPlayer4()!=null){
						Constant.monopolyTableScreen.getTvMoneyPlayer4().setText("");
						Constant.monopolyTableScreen.getTvPlayer4().setText("");
					}
	        		break;
	        	case Constant.FIVE:
					if(Constant.monopolyTableScreen.getTvMoneyPlayer5()!=null){
						Constant.monopolyTableScreen.getTvMoneyPlayer5().setText("");
						Constant.monopolyTableScreen.getTvPlayer5().setText("");
					}
	        		break;
	        	}        	
	        }
		});
	}	
	
	/**
	 * Seats are the 1-based positions in the list returned by findAllPlayers, so index i-1 is seat
	 * i. Every seat's property layout is cleared, and seat 1 also loses its hand and money rows.
	 * Clones of the players whose getPlayActive() is 1 go to SetPlayer(..., true). If the list is
	 * null, nothing is reset at all.
	 */
	public void resetLayout(){
		List<Player> players = PlayerService.findAllPlayers();
		if(players!=null){
			List<Player> activePlayers = new ArrayList<Player>();
			for(int i=1;i<=players.size();i++){
				clearPropertyLayout(i);
				if(i==Constant.ONE) {
					clearHandLayout(i);
					clearMoneyLayout(i);
				}
				if(players.get(i-1).getPlayActive()==1) {
					activePlayers.add((Player) players.get(i - 1).clone());
				}
			}
			if(activePlayers.size()>0) {
				// runOnUiThread runs at once when called on the UI thread, but otherwise queues.
				// From a background thread, SetPlayer and clearCardList can therefore run before
				// the clears posted above.
				Constant.gameMethod.SetPlayer(activePlayers, true);
			}
			Constant.monopolyTableScreen.clearCardList();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(Constant.monopolyTableScreen.getmLayout1()!=null) {
						Constant.monopolyTableScreen.removeAllmLayout1();
					}
					if(Constant.monopolyTableScreen.getmLayout2()!=null) {
						Constant.monopolyTableScreen.removeAllmLayout2();
					}
					if(Constant.monopolyTableScreen.getmStackCardsDeck1()!=null){
						Constant.monopolyTableScreen.removeAllmStackCardsDeck1();
					}
					if(Constant.monopolyTableScreen.getmStackCardsDeck2()!=null){
						Constant.monopolyTableScreen.removeAllmStackCardsDeck2();
					}
				}
			});
		}
	}

	/**
	 * Sizes popup cards from player 1's property layout height, not the parent's. For example,
	 * height 200 gives cHeight 150 and cWidth 100, and 3 cards give t = 450 - 225 = 225 and pad =
	 * ceil(112.5) = 113. The first two cards then show 37 pixels each inside a parent 225 pixels
	 * tall. With one child, pad is unused because the loop below runs zero times.
	 */
	public void layoutPopUpProperties(ViewGroup parent){
		int childcount = parent.getChildCount();
		int cHeight = (int) Math.ceil((Constant.monopolyTableScreen.getP1PropertyLayout().getHeight()*3)/4);
		int cWidth = (int) Math.ceil((cHeight)/1.5);
		if(childcount>0){
			int totHeight = cHeight * childcount; //tot height of all the cards
			int t = totHeight - (int)Math.ceil(cHeight*1.5); //tot height of all the cards minus one and a half card heights
			int pad = (int) Math.ceil(t/((childcount-1)*1.0)); //padding on avg
			// When pad exceeds the card height, 10 is added, and any excess is then mirrored below
			// cHeight: 160 becomes 170, then 170 - 2*20 = 130.
			if(pad>cHeight){
				pad = pad + 10;
				if(pad > cHeight){
					pad = pad-((pad-cHeight)*2);
				}
			}
			int padding = -pad;

			android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(cWidth,cHeight);
			// The last card keeps its own params and stays fully visible; the others share one
			// params object.
			for(int i=0;i<childcount-1;i++){
				View child = parent.getChildAt(i);
				lp.setMargins(0, 0, 0, padding);
				child.setLayoutParams(lp);
				child.invalidate();
				Constant.recycleBitmap(child);
			}
			
			
			// The parent is one and a half cards tall: cHeight 150 gives 75 + 150 = 225.
			android.widget.LinearLayout.LayoutParams lp1 = new android.widget.LinearLayout.LayoutParams(cWidth, (int) Math.ceil(cHeight/2)+cHeight);
			parent.setLayoutParams(lp1);
		}
		
		parent.invalidate();
	}


	/**
	 * Replaces everything in parent with a single column holding iv, tagged 0. iv is sized like a
	 * player 1 money card, at 2:3 of the money row's height.
	 */
	public void layoutPopUpMoney(ViewGroup parent,ImageView iv){
    	LinearLayout ly = new LinearLayout(activity);
    	ly.setOrientation(LinearLayout.VERTICAL);
    	
    	iv.setTag(Constant.ZERO);
		iv.invalidate();
		android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams((int) Math.ceil(Constant.monopolyTableScreen.getP1MoneyLayout().getHeight()/1.5)
				,Constant.monopolyTableScreen.getP1MoneyLayout().getHeight());
    	ly.addView(iv,lp);  	
    	ly.invalidate();
    	parent.removeAllViews();
    	parent.destroyDrawingCache();
    	parent.addView(ly);
    	parent.invalidate();
	}		
}
