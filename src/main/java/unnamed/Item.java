/*
 * Simulates and draws one thrown or dropped object, moving it through moving, bouncing, resting,
 * idle and exploding states. The constructors pick a sprite and, in the type-only form,
 * device-scaled source rectangles. Launch places the item and gives it a velocity, and update then
 * moves it each step and tests it against level stops, actors or the player. Positions and
 * velocities are fixed point with 8 fractional bits, and camera, level and actor data are read
 * through app.Game. Launch acts only on an item in state 3, which the type-only constructor sets.
 * Save and load stream the fields in one fixed order that both must share.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Item
{
	public int posX;
	public int posY;
	public int velX;
	public int velY;
	public int groundY;
	public boolean spawned;
	public byte state;
	public int timer;
	public boolean launched;
	public byte type;
	public byte bounceCount;
	public byte slot;

	private AnimatedSprite sprite;

	public byte damage;
	public int layer;
	// bounce range
	private static int bounceRange = app.Game.toDeviceX(25600);
	/**
	 * Source rectangles as groups of x, y, width and height, scaled to the device by the type-only
	 * constructor; type 6 holds two groups, the other types one.
	 */
	private int[] frameRects;

	/**
	 * Leaves spawned false and the rectangles unscaled zeros, so update tests such an item against
	 * the player rather than actors; with state 0 it moves from its first update without any
	 * launch.
	 */
	public Item(int posX, int posY, int velX, int velY, byte type)
	{
		this.posX = posX;
		this.posY = posY;
		this.velX = velX;
		this.velY = velY;
		this.type = type;
		state = 0;
		bounceCount = 0;
		launched = false;
		frameRects = new int[4];
        
		if (type == 9)
		{
			sprite = new AnimatedSprite((byte)10, AnimatedSprite.anchorBottom);
			sprite.setState((byte)2);
		}
		else if (type == 7)
		{
			sprite = new AnimatedSprite((byte)16, AnimatedSprite.anchorBottom);
		}
		else
		{
			sprite = new AnimatedSprite((byte)17, AnimatedSprite.anchorCenter);
		}
	}

	/**
	 * Builds an idle item in state 3, which draw skips and launch can start; spawned ends true, so
	 * once launched the item hits actors.
	 */
	public Item(int itemType)
	{
		posX = 0;
		posY = 0;
		velX = 0;
		velY = 0;
		type = (byte)itemType;
		state = 3;
		bounceCount = 0;
		launched = false;
		frameRects = new int[4];
		try
		{
			switch (type)
			{
			case 1:
				sprite = new AnimatedSprite((byte)14, AnimatedSprite.anchorCenter);
				frameRects[0] = 143;
				frameRects[1] = 51;
				frameRects[2] = 8;
				frameRects[3] = 8;
				break;

			case 2:
				sprite = new AnimatedSprite((byte)13, AnimatedSprite.anchorCenter);
				frameRects[0] = 151;
				frameRects[1] = 51;
				frameRects[2] = 3;
				frameRects[3] = 8;
				break;

			case 3:
				sprite = new AnimatedSprite((byte)11, AnimatedSprite.anchorCenter);
				frameRects[0] = 143;
				frameRects[1] = 78;
				frameRects[2] = 8;
				frameRects[3] = 8;
				break;

			case 4:
				sprite = new AnimatedSprite((byte)12, AnimatedSprite.anchorCenter);
				frameRects[0] = 143;
				frameRects[1] = 40;
				frameRects[2] = 11;
				frameRects[3] = 11;
				break;

			case 5:
				sprite = new AnimatedSprite((byte)12, AnimatedSprite.anchorCenter);
				frameRects[0] = 143;
				frameRects[1] = 40;
				frameRects[2] = 11;
				frameRects[3] = 11;
				break;

			case 6:
				sprite = new AnimatedSprite((byte)15, AnimatedSprite.anchorCenter);
				// Replaced by an 8-int array because drawFrame indexes frame << 2 for type 6, so
				// frame 1 reads entries 4 to 7.
				frameRects = null;
				frameRects = new int[8];
				frameRects[0] = 143;
				frameRects[1] = 59;
				frameRects[2] = 10;
				frameRects[3] = 19;
				frameRects[4] = 156;
				frameRects[5] = 93;
				frameRects[6] = 19;
				frameRects[7] = 10;
				break;

			case 7:
				sprite = new AnimatedSprite((byte)16, AnimatedSprite.anchorCenter);
				break;

			case 9:
				sprite = new AnimatedSprite((byte)10, AnimatedSprite.anchorBottom);
				sprite.setState((byte)2);
				break;

			case 10:
				sprite = new AnimatedSprite((byte)27, AnimatedSprite.anchorCenter);
				frameRects[0] = 143;
				frameRects[1] = 78;
				frameRects[2] = 8;
				frameRects[3] = 8;
				break;

			case 11:
				sprite = new AnimatedSprite((byte)23, AnimatedSprite.anchorCenter);
				type = 11;
				break;

			default:
				sprite = new AnimatedSprite((byte)17, AnimatedSprite.anchorCenter);
				break;
			}

			// Set after the switch, so every type built here deals 4 per hit unless the switch
			// throws.
			damage = 4;

			// Each logical coordinate is scaled once here; drawFrame uses these values as they
			// stand.
			for (int i = 0; i < frameRects.length; i++)
			{
				frameRects[i] = app.Game.toDeviceX(frameRects[i]);
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		spawned = true;
	}

	/**
	 * Advances the item by dt and returns false on each path where it finishes, true otherwise.
	 * Movement adds velocity * dt >> 10: with dt 16, a velX of 34496 moves 551936 >> 10 = 539
	 * units, about 2 pixels after >> 8.
	 */
	public final boolean update(int dt)
	{
		// Fuse for types 1 and 2: launch sets timer to 2500, and once it runs out outside states 3
		// and 4 the item switches to state 4 with a new sprite, which the explosion case then
		// plays.
		if ((type == 2 || type == 1)
			&& state != 3 && state != 4)
		{
			if (launched)
			{
				timer -= dt;

				if (timer <= 0)
				{
					state = 4;

					if (type == 2)
					{
						sprite = new AnimatedSprite((byte)1, AnimatedSprite.anchorBottom);
					}
					else if (type == 1)
					{
						sprite = new AnimatedSprite((byte)0, AnimatedSprite.anchorCenter);
					}
				}
			}
		}

		switch (state)
		{
		case 0:

			if (sprite != null)
			{
				sprite.tick(dt);
			}

			posX += ((velX * dt) >> 10);
			posY += ((velY * dt) >> 10);

			// Counts reversals in bounceCount, which also blocks the actor and player hits below
			// since those require bounceCount 0; the update after a third reversal ends the item.
			if (type == 5)
			{
				if (bounceCount > 2)
				{
					return false;
				}

				if (posX > (groundY + bounceRange) || posX < (groundY - bounceRange))
				{
					velX = -velX;

					bounceCount++;
				}
			}

			Point p;

			// Stops are queried with whole units (>> 8) of posX and groundY on the item's layer.
			// Types 0, 7, 8 and 9 ignore a stop, and types 5, 10 and 11 end there, with 10 and 11
			// first returning to state 3.
			if ((p = app.Game.level.findStop(posX >> 8, groundY >> 8, layer)) != null)
			{
				if (type != 7)
				{
					if (type != 0)
					{
						if (type != 8 && type != 9)
						{
							if (type == 7 || type == 5 || type == 10 || type == 11)
							{
								if (type == 10 || type == 11)
								{
									state = 3;
								}

								return false;
							}

							// Any side but 3 knocks the item back at a quarter of its speed (velX
							// 34496 becomes -8624) and drops it into bounce state 1; side 3
							// instead resets groundY to the stage's layer height in fixed point.
							if (p.side != 3)
							{
								velX = -(velX >> 2); //bouncy
								state = 1;
								sprite.setState((byte)0);
							}
							else
							{
								groundY = (app.Game.toLogicalWidth(app.Game.level.stage.layerHeight)) << 8;
							}
						}
					}
				}
			}

			// Items from the type-only constructor hit actors from index 1 upward, and the break
			// means only the first actor hit in a step is handled. Other items hit the player, but
			// only while the player has no invulnerability timer and is not hurt.
			if (spawned)
			{
				for (int index = 1; index <= app.Game.actorCount; index++)
				{
					if (!app.Game.actors[index].isHurt())
					{
						if (app.Game.actors[index].isInside(posX, posY) && bounceCount == 0)
						{
							app.Game.actors[index].setState((byte)16, velX);
							// Each actor hit deducts damage and adds 100 to the player's score.
							app.Game.actors[index].health -= damage;
							app.Game.player.score += 100;

							if (type == 1)
							{
								sprite = new AnimatedSprite((byte)0, AnimatedSprite.anchorCenter);
								state = 4;
							}
							else if (type == 7 || type == 5 || type == 10 || type == 11)
							{
								if (type == 10 || type == 11)
								{
									state = 3;
								}

								return false;
							}
							else
							{
								velX = -(velX >> 2); //bouncy
								state = 1;
								sprite.setState((byte)0);
							}

							break;
						}
					}
				}
			}
			else if (app.Game.player.invulnTimer == 0 && !app.Game.player.isHurt())
			{
				if (app.Game.player.isInside(posX, posY) && bounceCount == 0)
				{
					app.Game.player.setState((byte)16, 0);

					// When the player's segment type is 2, the player's ground and segment are
					// taken from the first entry of that segment's rightLines, with groundY placed
					// 3 units past ys[0].
					if (app.Game.level.types[app.Game.player.segment] == 2)
					{
						app.Game.player.groundY = (app.Game.level.rightLines[app.Game.player.segment].ys[0] + 3) << 8;
						app.Game.player.segment = app.Game.level.rightLines[app.Game.player.segment].kinds[0];
					}

					app.Game.player.health -= damage;

					// Pushes the player in the item's direction of travel; a velX of 0 counts as
					// -1.
					if (velX > 0)
					{
						app.Game.player.moveDir = 1;
					}
					else
					{
						app.Game.player.moveDir = -1;
					}

					// Rebounds at half speed; the state set here is overridden below for type 1
					// and for types 10 and 11.
					velX = -(velX >> 1);

					state = 1;

					if (type == 1)
					{
						sprite = new AnimatedSprite((byte)0, AnimatedSprite.anchorCenter);
						state = 4;
					}
					else if (type == 7 || type == 5 || type == 10 || type == 11 || type == 0 || type == 8 || type == 9)
					{
						if (type == 10 || type == 11)
						{
							state = 3;
						}

						return false;
					}
					else
					{
						state = 1;
						sprite.setState((byte)0);
					}

					// a hit on the player ends this update step
					break;
				}
			}

			// Types 1 and 2 fall with gravity 90112 * dt >> 10, which is 1408 per step at dt 16.
			// Each ground contact halves and reverses velY and halves velX, and the third contact
			// rests the item in state 2 with its sprite rewound.
			if (type == 1 || type == 2)
			{
				velY += (90112 * dt >> 10);

				if (posY >= groundY)
				{
					posY = groundY;
					velY = -(velY >> 1);
					velX >>= 1;

					if (++bounceCount == 3)
					{
						state = 2;

						if (sprite != null)
						{
							sprite.rewind();
							sprite.setState((byte)2);
						}
					}
				}
			}
			else if (type == 8 || type == 9)
			{
				velY += (90112 * dt >> 10);

				// On reaching groundY, type 8 ends, while type 9 settles there and enters state 4,
				// where it damages nearby actors until its sprite finishes.
				if (posY >= groundY)
				{
					if (type == 8)
					{
						return false;
					}
					else if (type == 9)
					{
						sprite.setState((byte)0);
						state = 4;
						velY = 0;
						posY = groundY;
					}
				}
			}

			break;

		case 1:

			// Types 0 and 8 end as soon as they are in state 1; other types keep falling and
			// bouncing as in state 0, but without hit tests.
			if (type == 0 || type == 8)
			{
				return false;
			}

			if (sprite != null)
			{
				sprite.tick(dt);
			}

			posX += ((velX * dt) >> 10);
			posY += ((velY * dt) >> 10);
			velY += (90112 * dt >> 10);

			if (posY >= groundY)
			{
				posY = groundY;
				velY = -(velY >> 1);
				velX >>= 1;

				if (++bounceCount == 3)
				{
					state = 2;

					if (sprite != null)
					{
						sprite.rewind();
						sprite.setState((byte)2);
					}
				}
			}

			break;

		case 4:

			// check if actors were caught in explosion

			for (int index = 0; index <= app.Game.actorCount; index++)
			{
				// An actor counts when it lies within 3840 (15 units) horizontally and 2560 (10
				// units) vertically of the item; this loop includes index 0. Each tick in state 4
				// can hit again any actor that is no longer hurt.
				if (!app.Game.actors[index].isHurt())
				{
					int objX = app.Game.actors[index].posX;
					int objY = app.Game.actors[index].posY;

					if (objX > posX - 3840 && objX < posX + 3840
						&& objY < posY + 2560 && objY > posY - 2560)
					{
						// The knock direction follows the actor's own facing, not the item's
						// position.
						if (app.Game.actors[index].facing == 1)
						{
							app.Game.actors[index].setState((byte)16, 1);
						}
						else
						{
							app.Game.actors[index].setState((byte)16, -1);
						}

						app.Game.actors[index].health -= damage;
					}
				}
			}

			// The item ends once the sprite's tick returns false.
			if (!sprite.tick(dt))
			{
				return false;
			}

			break;

		// States 2 and 3 neither move nor animate here.
		case 2:
		case 3:

			break;
		}

		return true;
	}

	/**
	 * Draws one source rectangle from frameRects at the item's screen position plus offset sx, sy.
	 * Facing 0 keeps the image and anchors right; any other facing mirrors with transform 2,
	 * anchors left and negates sx so the offset flips too. Both coordinates are converted through
	 * toDeviceX.
	 */
	public final void drawFrame(Graphics g, int posX, int posY, int sx, int sy, int frame, byte facing)
	{
		// Types 5 and 7 draw nothing here.
		if (type == 7 || type == 5)
		{
			return;
		}
		int anchor = Graphics.BOTTOM;

		if (type == 6)
		{
			anchor = Graphics.TOP;
		}
		else if (type == 4)
		{
			anchor = Graphics.BOTTOM;
		}

		int placement;
		int transform;

		if (facing == 0)
		{
			transform = 0;
			placement = anchor | Graphics.RIGHT;
		}
		else
		{
			transform = 2;
			placement = anchor | Graphics.LEFT;
			sx = -sx;
		}

		if (type == 6)
		{
			// Type 6 picks the frame's group of four: frame 0 reads entries 0 to 3, frame 1
			// entries 4 to 7.
			AnimatedSprite.drawFrame(g,
				frameRects[0 + (frame << 2)],
				frameRects[1 + (frame << 2)],
				frameRects[2 + (frame << 2)],
				frameRects[3 + (frame << 2)],
				transform,
				app.Game.toDeviceX((posX >> 8) - app.Game.cameraX + sx),
				app.Game.toDeviceX((posY >> 8) - app.Game.cameraY + sy),
				placement);
		}
		else
		{
			AnimatedSprite.drawFrame(g,
				frameRects[0],
				frameRects[1],
				frameRects[2],
				frameRects[3],
				transform,
				app.Game.toDeviceX((posX >> 8) - app.Game.cameraX + sx),
				app.Game.toDeviceX((posY >> 8) - app.Game.cameraY + sy),
				placement);
		}
	}

	/**
	 * Skips items in idle state 3. Type 8 draws a fixed scaled rectangle offset by 3 and 7 units,
	 * passing 1 instead of 0 while velY is positive. Other types hand whole-unit positions to the
	 * sprite, with facing 2 when velX is zero or negative.
	 */
	public final void draw(Graphics g)
	{
		if (state == 3)
		{
			return;
		}

		if (type == 8)
		{
			int frame = 0;

			if (velY > 0)
			{
				frame = 1;
			}

			AnimatedSprite.drawFrame(g,
				app.Game.toDeviceX(121),
				app.Game.toDeviceX(72),
				app.Game.toDeviceX(7),
				app.Game.toDeviceX(15),
				frame,
				app.Game.toDeviceX((posX >> 8) - app.Game.cameraX - 3),
				app.Game.toDeviceX((posY >> 8) - app.Game.cameraY - 7),
				0);

			return;
		}

		int facing = 0;

		if (velX <= 0)
		{
			facing = 2;
		}

		sprite.draw(g, posX >> 8, posY >> 8, facing);
	}

	/**
	 * Acts only on an item in state 3: it places the item, sets a velocity by type and direction
	 * (direction 1 gives negative velX), moves it to state 0 and registers it with
	 * app.Game.addItem. A second call while the item is active therefore does nothing.
	 */
	public final void launch(byte direction, int posX, int posY, int groundY)
	{
		if (state == 3)
		{
			int sign;
			if (direction == 1)
			{
				sign = -1;
			}
			else
			{
				sign = 1;
			}

			this.groundY = groundY;
			this.posX = posX;
			this.posY = posY;

			switch (type)
			{
			case 1:
			case 2:
				// Types 1 and 2 are tossed upward and start the 2500 fuse that update counts down;
				// the other listed types slide flat at 34496, and unlisted types keep their old
				// velocity.
				velX = sign * 22528;
				velY = -22528;
				bounceCount = 0;
				timer = 2500;
				launched = true;
				sprite.setState((byte)0);

				break;

			case 3:
			case 4:
			case 10:
			case 11:
				velX = sign * 34496;
				velY = 0;
				bounceCount = 0;
				sprite.setState((byte)2);

				break;

			case 5:
			case 7:
				velX = sign * 34496;
				velY = 0;
				bounceCount = 0;
				sprite.setState((byte)0);

				break;
			}

			state = 0;

			app.Game.addItem(this);
		}
	}

	/**
	 * Box test around the item reaching 2560 (10 units) either side horizontally and 1536 (6
	 * units) vertically, with exclusive bounds.
	 */
	public final boolean isNear(int objX, int objY)
	{
		if (objX > posX - 2560 &&
			objX < posX + 2560 &&
			objY < posY + 1536 &&
			objY > posY - 1536)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Writes type twice, once first and once after launched; load reads the same sequence, so both
	 * methods must change together. The sprite's own data is written last.
	 */
	public final void save(DataOutputStream os)
	{
		try
		{
			os.writeByte(type);

			os.writeInt(posX);
			os.writeInt(posY);

			os.writeInt(velX);
			os.writeInt(velY);

			os.writeInt(groundY);

			os.writeBoolean(spawned);

			os.writeByte(state);
			os.writeInt(timer);

			os.writeBoolean(launched);

			os.writeByte(type);
			os.writeByte(bounceCount);
			os.writeByte(slot);
			os.writeByte(damage);
			os.writeInt(layer);

			sprite.save(os);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads fields in save's order, so the second type read overwrites the first. The sprite is
	 * not rebuilt from type; the existing object loads its own data.
	 */
	public final void load(DataInputStream is)
	{
		try
		{
			type = is.readByte();

			posX = is.readInt();
			posY = is.readInt();

			velX = is.readInt();
			velY = is.readInt();

			groundY = is.readInt();

			spawned = is.readBoolean();

			state = is.readByte();
			timer = is.readInt();

			launched = is.readBoolean();

			type = is.readByte();
			bounceCount = is.readByte();
			slot = is.readByte();
			damage = is.readByte();
			layer = is.readInt();

			sprite.load(is);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
