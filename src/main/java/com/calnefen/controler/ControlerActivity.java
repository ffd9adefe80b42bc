/*
 * Full-screen remote-control screen that turns touch gestures, gyroscope tilts, typed text and
 * volume keys into command byte arrays built by JsonCmdBuilder and sent over the RemoteClient
 * taken from the discovery registry. onCreate finishes with result 1001 unless that connection is
 * already connected; otherwise it listens for incoming results and discovery events, sets up the
 * gyroscope and opens command mode. The container FrameLayout holds one of four inner views at a
 * time, built on first use and chosen by the show methods, either from the views' own buttons or
 * from a mode-switch result sent by the remote side. The gyroscope listener is registered only by
 * showCommandView and onStart in command mode, unregistered by the other show methods, released on
 * onStop and finish, and rebuilt on onStart.
 */
package com.calnefen.controler;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.analytics.core.Analytics;
import com.calnefen.controler.remote.command.JsonCmdBuilder;
import com.calnefen.controler.remote.command.ParseResults;
import com.calnefen.controler.remote.connection.RemoteClient;
import com.calnefen.controler.remote.discovery.Discovery;
import com.calnefen.controler.remote.discovery.DiscoveryListener;
import com.calnefen.controler.remote.discovery.DiscoveryRegistry;
import com.calnefen.controler.util.NetworkUtils;
import com.calnefen.controler.widget.BaseActivity;
import com.calnefen.rklogger.core.Log;

/**
 * Receives remote results through onReceive and discovery events through onEvent; both
 * registrations are made in onCreate only on the connected path and undone in onDestroy.
 */
public class ControlerActivity extends BaseActivity implements RemoteClient.ReceiveListener,
		DiscoveryListener
{
	String tag = "ControlerActivity";

	/**
	 * Discovery object from the registry; it supplies the connection and delivers onEvent
	 * callbacks to this activity.
	 */
	private Discovery remoteManager;

	/**
	 * Connection to the remote side, set once in onCreate; every command leaves through its send,
	 * and most senders check it for null first.
	 */
	private RemoteClient connection;

	/**
	 * The view now inside containerLayout; the show methods compare it by identity with the four
	 * mode views to skip a swap that is already in place and to decide on keyboard handling.
	 */
	private View currentView;

	/**
	 * Each of the four mode views is created on first use by its show method and then reused, so
	 * its state, such as typed text, survives mode switches.
	 */
	private InputView inputView;

	private CommandView commandView;

	private TouchpadView touchpadView;

	private MouseView mouseView;

	private FrameLayout containerLayout;

	/**
	 * Set by initSensor and never cleared, so onStart can tell from a non-null value that
	 * initSensor has run before.
	 */
	private SensorManager sensorManager;

	/**
	 * Null between releaseSensor and the next initSensor; onStart reads null as the sign that the
	 * listener must be rebuilt.
	 */
	private SensorEventListener sensorEventListener;

	private Sensor gyroscopeSensor;

	/**
	 * 触摸手势处理期间屏蔽陀螺仪指令
	 */
	private boolean suppressSensor = false;
	/**
	 * 命令模式标志
	 */
	private final static int MODE_COMMAND = 0;

	/**
	 * 键盘输入模式标志
	 */
	private final static int MODE_INPUT = 1;

	/**
	 * 触摸板模式标志
	 */
	private final static int MODE_TOUCH = 2;

	/**
	 * 鼠标模式标志
	 */
	private final static int MODE_MOUSE = 3;

	/**
	 * Last mode reported by the remote side; only onReceive writes it, and the InputView back
	 * button reads it.
	 */
	private int currentMode = MODE_COMMAND;

	/**
	 * 手势指令上一次发送时间
	 */
	private long lastGestureTime = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The window feature and full-screen flag are set before super.onCreate and
		// setContentView, since a window feature must be requested before any content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = this.getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.controler_activity);
		containerLayout = (FrameLayout) findViewById(R.id.controler_tab_continor);
		// The already-open connection comes from the registry's discovery object; this screen
		// never opens one itself.
		remoteManager = DiscoveryRegistry.getInstance().getDiscovery(this, 1000);
		connection = remoteManager.getConnection();
		// Without a live connection the screen has nothing to drive, so it finishes at once with
		// result 1001, the same code used when the remote side reports a disconnect.
		if (connection != null && connection.isConnected())
		{
			connection.setReceiveListener(this);
			remoteManager.addListener(this);
			// initSensor must run before showCommandView, which registers the listener that
			// initSensor creates and uses the sensorManager it sets.
			initSensor();
			showCommandView();
			Analytics.onPageStart("home.remotefourwayActivity");
		}
		else
		{
			Log.d(tag, "mConnection wrong state !!!");
			setResult(1001);
			finish();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Paired with onPageEnd in onPause; onCreate separately starts another page name once.
		Analytics.onPageStart("control_view");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Analytics.onPageEnd("control_view");
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// onStop released the gyro; it comes back here, and is listened to again in command mode.
		if (sensorManager != null && sensorEventListener == null && !isFinishing())
		{
			initSensor();
			if (currentView == commandView)
			{
				sensorManager.registerListener(sensorEventListener, gyroscopeSensor, SensorManager.SENSOR_DELAY_GAME);
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Releasing here stops tilt commands while the screen is not visible; onStart rebuilds the
		// listener when the screen returns.
		releaseSensor();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (remoteManager != null)
		{
			// Both objects were obtained from the registry, so this activity detaches itself from
			// them and their later callbacks no longer reach it.
			remoteManager.removeListener(this);
		}
		if (connection != null)
		{
			connection.setReceiveListener(null);
		}
	}

	@Override
	public void onReceive(final Object message)
	{
		// All handling is posted with runOnUiThread because it swaps views and may finish the
		// activity. Only ParseResult messages with resultCode 10000 act: type 10001 switches mode
		// by its Integer payload, and type 10003 closes the screen.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (message != null)
				{
					if (message instanceof ParseResults.ParseResult)
					{
						ParseResults.ParseResult result = (ParseResults.ParseResult) message;
						if (result.resultCode == 10000)
						{
							// 模式切换
							if (result.type == 10001)
							{
								// A non-Integer payload leaves resultMode at -1, which matches no
								// case, so neither currentMode nor the view changes; an unknown
								// integer such as 7 still updates currentMode but shows nothing
								// new.
								int resultMode = -1;
								if (result.payload instanceof Integer)
								{
									resultMode = (Integer) result.payload;
									currentMode = resultMode;
								}
								switch (resultMode)
								{
								case MODE_COMMAND:
									showCommandView();
									break;
								case MODE_INPUT:
									showInputView();
									break;
								case MODE_MOUSE:
									showMouseView();
									break;
								case MODE_TOUCH:
									showTouchpadView();
									break;
								default:
									break;
								}
							}
							// 断开连接
							else if (result.type == 10003)
							{
								// When text mode is showing, NetworkUtils is notified and the soft
								// keyboard is hidden before the screen closes.
								if (currentView == inputView)
								{
									NetworkUtils.onKeyboardSwitched();
									if (inputView != null)
									{
										inputView.hideKeyboard();
									}
								}
								else if (currentView == touchpadView)
								{
								}
								else if (currentView == commandView)
								{
								}
								// Same result code that onCreate returns when there is no live
								// connection.
								setResult(1001);
								finish();
							}
						}
					}
				}
			}
		});

	}

	private void initSensor()
	{
		// Each call builds a fresh listener without registering it; registering is left to
		// showCommandView and onStart.
		sensorManager = ((SensorManager) getSystemService(Context.SENSOR_SERVICE));
		gyroscopeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		sensorEventListener = new SensorEventListener()
		{
			// Create a constant to convert nanoseconds to seconds.
			private static final float NS2S = 1.0f / 1000000000.0f;

			// Event time of the previous sample in nanoseconds, held as a long so that long
			// uptimes keep their precision and dT is exact.
			private long timestamp;

			// Angle in radians turned on each axis during the last sample interval; on the first
			// sample the timestamp is still 0, so it stays all zero and nothing fires.
			float angles[] = new float[3];

			@Override
			public void onSensorChanged(SensorEvent event)
			{
				// Throttling uses wall-clock milliseconds, while the rotation uses the sensor's
				// nanosecond event timestamps.
				long currentTime = System.currentTimeMillis();
				byte[] cmd = null;
				if (timestamp != 0)
				{
					// Angular speed in rad/s times the interval gives the angle turned since the
					// previous sample; for example 2 rad/s over 0.02 s is 0.04 rad.
					final float dT = (event.timestamp - timestamp) * NS2S;

					angles[0] = event.values[0] * dT;
					angles[1] = event.values[1] * dT;
					angles[2] = event.values[2] * dT;
				}
				timestamp = event.timestamp;
				// Z rotation drives the horizontal value and X rotation the vertical one, in
				// degrees times 50; 0.04 rad is about 2.29 degrees and gives 114, below the 200
				// threshold, while 0.08 rad gives 229 and fires.
				int xDelta = (int) (Math.toDegrees(angles[2]) * 50);
				int yDelta = (int) (Math.toDegrees(angles[0]) * 50);
				int absX = Math.abs(xDelta);
				int absY = Math.abs(yDelta);

				// Both the 400 ms gap since the last tilt command and the touch flag must allow
				// sending; a tilt at or under 200 on its axis sends nothing and leaves
				// lastGestureTime unchanged.
				if (currentTime - lastGestureTime > 400 && !suppressSensor)
				{
					// The larger axis wins; on a tie the vertical branch is taken.
					if (absX > absY)
					{
						if (xDelta > 0 && absX > 200)
						{
							lastGestureTime = currentTime;
							// These are the same four codes that CommandView's fling sends: 1002
							// and 1003 for the two horizontal directions, 1000 and 1001 for the
							// vertical ones.
							cmd = JsonCmdBuilder.getInstance().buildCommand(0, Integer.valueOf(1002));
						}
						else if (xDelta < 0 && absX > 200)
						{
							lastGestureTime = currentTime;
							cmd = JsonCmdBuilder.getInstance().buildCommand(0, Integer.valueOf(1003));
						}
					}
					else
					{
						if (yDelta > 0 && absY > 200)
						{
							lastGestureTime = currentTime;
							cmd = JsonCmdBuilder.getInstance().buildCommand(0, Integer.valueOf(1000));
						}
						else if (yDelta < 0 && absY > 200)
						{
							lastGestureTime = currentTime;
							cmd = JsonCmdBuilder.getInstance().buildCommand(0, Integer.valueOf(1001));
						}
					}
					if (cmd != null)
					{
						connection.send(cmd);
					}
				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy)
			{
			}
		};

	}

	/**
	 * Called from both onStop and finish; nulling the listener makes the second call a no-op.
	 * Afterwards showCommandView registers a null listener, so the gyro stays off until onStart
	 * runs initSensor again.
	 */
	private void releaseSensor()
	{
		if (sensorEventListener != null)
		{
			sensorManager.unregisterListener(sensorEventListener);
			sensorEventListener = null;
		}
	}

	/**
	 * 手势部分
	 */
	class CommandView extends FrameLayout implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
	{
		/**
		 * Receives every touch from onTouchEvent and calls back into this view for flings, taps,
		 * double taps and long presses.
		 */
		private GestureDetector gestureDetector;

		private View commandLayout;

		/**
		 * 左侧按钮
		 */
		private ImageView leftButton;

		/**
		 * 右侧按钮
		 */
		private ImageView rightButton;

		/**
		 * Inflates the command layout and wires its two title buttons; each button sends a
		 * transport command before it changes the screen.
		 */
		public CommandView(Context context)
		{
			super(context);
			LayoutInflater inflater = getLayoutInflater();
			commandLayout = inflater.inflate(R.layout.controler_command_layout, null);
			// The double-tap listener is set on its own, so onSingleTapConfirmed fires only after
			// the double-tap timeout has passed without a second tap.
			gestureDetector = new GestureDetector(this);
			gestureDetector.setOnDoubleTapListener(this);
			leftButton = (ImageView) commandLayout.findViewById(R.id.title_left_btn);
			leftButton.setBackgroundDrawable(null);
			leftButton.setImageResource(R.drawable.controler_back_btn_selector);
			leftButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Analytics.onEvent(ControlerActivity.this, "home_remote_tap_switch_direction_mode");
					// Transport command 3003 is also sent by the touchpad's right button before it
					// returns to command mode; here it is followed by closing the screen.
					byte[] data = JsonCmdBuilder.getInstance().buildTransportCommand(3003, Integer.valueOf(-1));
					connection.send(data);
					ControlerActivity.this.finish();
				}
			});

			rightButton = (ImageView) commandLayout.findViewById(R.id.title_right_btn);
			rightButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Analytics.onEvent(ControlerActivity.this, "home_remote_tap_switch_mouse_mode");
					// 3002 is sent, and then the touchpad is shown locally straight away, without
					// waiting for a mode-switch result from the remote side.
					byte[] data = JsonCmdBuilder.getInstance().buildTransportCommand(3002, Integer.valueOf(-1));
					connection.send(data);
					showTouchpadView();
				}
			});
			addView(commandLayout);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			// The flag is raised only for the length of the detector call. Every event is consumed
			// by returning true, so the later MOVE and UP events of a gesture keep arriving at
			// this view.
			suppressSensor = true;
			gestureDetector.onTouchEvent(event);
			suppressSensor = false;
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e)
		{
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e)
		{
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
			// A long press sends command 1008, or nothing when there is no connection.
			if (connection != null)
			{
				byte[] cmdData = JsonCmdBuilder.getInstance().buildCommand(0, Integer.valueOf(1008));
				connection.send(cmdData);
			}
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			boolean result = false;
			if (connection != null)
			{
				byte[] data = null;
				// dx and dy are start minus end, so a positive dx means the finger moved left and
				// a positive dy means it moved up. A fling must travel more than 70 px along its
				// dominant axis; for example start (300,400) and end (100,380) give dx 200 and dy
				// 20, so the horizontal branch sends 1002. When abs(dx) equals abs(dy), no branch
				// matches and nothing is sent.
				float dx = e1.getX() - e2.getX();
				float dy = e1.getY() - e2.getY();
				if (dy > 70 && Math.abs(dx) - Math.abs(dy) < 0)
				{
					data = JsonCmdBuilder.getInstance().buildCommand(0, Integer.valueOf(1000));
				}
				else if (dx > 70 && Math.abs(dx) - Math.abs(dy) > 0)
				{
					data = JsonCmdBuilder.getInstance().buildCommand(0, Integer.valueOf(1002));
				}
				else if (dx < -70 && Math.abs(dx) - Math.abs(dy) > 0)
				{
					data = JsonCmdBuilder.getInstance().buildCommand(0, Integer.valueOf(1003));
				}
				else if (e1.getY() - e2.getY() < -70
						&& Math.abs(dx) - Math.abs(dy) < 0)
				{
					data = JsonCmdBuilder.getInstance().buildCommand(0, Integer.valueOf(1001));
				}
				if (data != null)
				{
					connection.send(data);
					result = true;
				}
			}

			return result;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			// Because of the double-tap listener, a double tap sends 1005 alone and never also
			// 1004.
			boolean result = false;
			if (connection != null)
			{
				byte[] data = JsonCmdBuilder.getInstance().buildCommand(0, Integer.valueOf(1004));
				connection.send(data);
				result = true;
			}
			return result;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			boolean result = false;
			if (connection != null)
			{
				byte[] data = JsonCmdBuilder.getInstance().buildCommand(0, Integer.valueOf(1005));
				connection.send(data);
				result = true;
			}
			return result;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e)
		{
			return false;
		}
	}

	class MouseView extends FrameLayout
	{
		/**
		 * Origin of the next delta: first the touch-down point, then each point last sent.
		 */
		private Point downPoint = new Point();

		private Point movePoint = new Point();

		/**
		 * Obtained on each ACTION_DOWN and recycled on UP or CANCEL; MOVE relies on a DOWN having
		 * come first.
		 */
		private VelocityTracker velocityTracker = null;

		/**
		 * Time of the last sampled move, used for the 20 ms throttle.
		 */
		private long lastMoveTime = 0;

		private GestureDetector gestureDetector;
		/**
		 * 左侧按钮
		 */
		private ImageView leftButton;

		/**
		 * 右侧按钮
		 */
		private ImageView rightButton;

		public MouseView(Context context)
		{
			super(context);
			View mouseLayout = getLayoutInflater().inflate(R.layout.mouse_layout, null);
			gestureDetector = new GestureDetector(gestureListener);
			NetworkUtils.setupWindow(ControlerActivity.this.getWindow(), ControlerActivity.this);
			leftButton = (ImageView) mouseLayout.findViewById(R.id.title_left_btn);
			leftButton.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View arg0)
				{
					ControlerActivity.this.finish();
				}
			});
			rightButton = (ImageView) mouseLayout.findViewById(R.id.title_right_btn);
			// Mouse mode hides the right button, so its only on-screen way out is the left button,
			// which closes the screen.
			rightButton.setVisibility(View.GONE);
			addView(mouseLayout);
		}

		private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onSingleTapConfirmed(MotionEvent event)
			{
				int offsetX = 0;
				int offsetY = 0;
				int vX = 0;
				int vY = 0;
				// Action 1009 with zero offsets and velocities marks a click, while moves carry -1
				// in this slot; both are sent as command type 3.
				int action = 1009;
				int[] mouseEvent = { offsetX, offsetY, vX, vY, action };
				byte[] data = JsonCmdBuilder.getInstance().buildCommand(3, mouseEvent);
				connection.send(data);
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent event)
			{
				boolean result = false;
				if (connection != null)
				{
					byte[] data = JsonCmdBuilder.getInstance().buildCommand(0, Integer.valueOf(1005));
					connection.send(data);
					result = true;
				}
				return result;
			}
		};

		@Override
		public boolean dispatchKeyEvent(KeyEvent event)
		{
			return ControlerActivity.this.dispatchKeyEvent(event);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			// UP and CANCEL always take a final sample, MOVE takes one at most every 20 ms, and
			// DOWN only records the origin and starts a tracker.
			boolean moved = false;
			switch (event.getAction())
			{
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				movePoint.set((int) event.getX(), (int) event.getY());
				moved = true;
				break;
			case MotionEvent.ACTION_DOWN:
				lastMoveTime = System.currentTimeMillis();
				velocityTracker = VelocityTracker.obtain();
				velocityTracker.addMovement(event);
				downPoint.set((int) event.getX(), (int) event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				velocityTracker.addMovement(event);
				long currentTime = System.currentTimeMillis();
				if ((currentTime - lastMoveTime) >= 20)
				{
					lastMoveTime = currentTime;
					movePoint.set((int) event.getX(), (int) event.getY());
					moved = true;
				}
				break;
			}
			try
			{
				if (moved && connection != null)
				{
					int[] touchPos = new int[5];
					touchPos[0] = movePoint.x - downPoint.x;
					// The vertical offset is halved in mouse mode; for example a move from
					// (100,100) to (110,140) sends offsets 10 and 20.
					touchPos[1] = (movePoint.y - downPoint.y) / 2;
					// Passing 1000 gives velocities in pixels per second.
					velocityTracker.computeCurrentVelocity(1000);
					touchPos[2] = (int) velocityTracker.getXVelocity();
					touchPos[3] = (int) velocityTracker.getYVelocity();
					touchPos[4] = -1;
					// && binds tighter than ||, so any horizontal offset over 3 px sends, while a
					// vertical-only move also needs a nonzero velocity; offsets (2,10) with zero
					// velocities stay unsent and keep adding up.
					if (Math.abs(touchPos[0]) > 3
							|| Math.abs(touchPos[1]) > 3 && (Math.abs(touchPos[2]) > 0 || Math.abs(touchPos[3]) > 0))
					{
						// Clearing drops the samples already reported, so the next velocity covers
						// only later movement.
						velocityTracker.clear();
						// Offsets are relative to the last sent point rather than the touch down, so
						// every packet carries only the delta since the previous one; a move too
						// small to send adds up until it is.
						downPoint.set(movePoint.x, movePoint.y);
						byte[] data = JsonCmdBuilder.getInstance().buildCommand(3, touchPos);
						connection.send(data);
					}
				}
			}
			catch (Exception e)
			{
				// Any exception while building or sending is logged, and the event is still
				// consumed and passed to the gesture detector.
				Log.e(tag, "mouse touch event error ", e);
			}
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				if (velocityTracker != null)
				{
					// Recycled after its last use above; the next DOWN obtains a fresh tracker.
					velocityTracker.recycle();
				}
			}
			// The detector sees each event after the delta logic, so a tap whose offsets stay
			// within 3 px sends only the click.
			gestureDetector.onTouchEvent(event);
			return true;
		}
	}

	/**
	 * Same flow as MouseView, but with a 30 ms throttle, the full vertical offset, command type 2,
	 * and a right button that returns to command mode.
	 */
	class TouchpadView extends FrameLayout
	{
		private Point downPoint = new Point();

		private Point movePoint = new Point();

		private VelocityTracker velocityTracker = null;

		private long lastMoveTime = 0;

		private GestureDetector gestureDetector;
		/**
		 * 左侧按钮
		 */
		private ImageView leftButton;

		/**
		 * 右侧按钮
		 */
		private ImageView rightButton;
		public TouchpadView(Context context)
		{
			super(context);
			View touchPadLayout = getLayoutInflater().inflate(R.layout.mouse_layout, null);
			gestureDetector = new GestureDetector(gestureListener);
			NetworkUtils.setupWindow(ControlerActivity.this.getWindow(), ControlerActivity.this);
			leftButton = (ImageView) touchPadLayout.findViewById(R.id.title_left_btn);
			leftButton.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View arg0)
				{
					ControlerActivity.this.finish();
				}
			});
			rightButton = (ImageView) touchPadLayout.findViewById(R.id.title_right_btn);
			rightButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Analytics.onEvent(ControlerActivity.this, "remote_tap_switch_direction_mode");
					byte[] data = JsonCmdBuilder.getInstance().buildTransportCommand(3003, Integer.valueOf(-1));
					connection.send(data);
					showCommandView();
				}
			});
			addView(touchPadLayout);
		}

		private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onSingleTapConfirmed(MotionEvent event)
			{
				int offsetX = 0;
				int offsetY = 0;
				int vX = 0;
				int vY = 0;
				int action = 1009;
				int[] touchPos = { offsetX, offsetY, vX, vY, action };
				byte[] data = JsonCmdBuilder.getInstance().buildCommand(2, touchPos);
				connection.send(data);
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent event)
			{
				boolean result = false;
				if (connection != null)
				{
					byte[] data = JsonCmdBuilder.getInstance().buildCommand(0, Integer.valueOf(1005));
					connection.send(data);
					result = true;
				}
				return result;
			}
		};

		@Override
		public boolean dispatchKeyEvent(KeyEvent event)
		{
			return ControlerActivity.this.dispatchKeyEvent(event);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			boolean moved = false;
			switch (event.getAction())
			{
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				movePoint.set((int) event.getX(), (int) event.getY());
				moved = true;
				break;
			case MotionEvent.ACTION_DOWN:
				lastMoveTime = System.currentTimeMillis();
				velocityTracker = VelocityTracker.obtain();
				velocityTracker.addMovement(event);
				downPoint.set((int) event.getX(), (int) event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				velocityTracker.addMovement(event);
				long currentTime = System.currentTimeMillis();
				// A 30 ms throttle here, against 20 ms in mouse mode.
				if ((currentTime - lastMoveTime) >= 30)
				{
					lastMoveTime = currentTime;
					movePoint.set((int) event.getX(), (int) event.getY());
					moved = true;
				}
				break;
			}
			try
			{
				if (moved && connection != null)
				{
					int[] touchPos = new int[5];
					touchPos[0] = movePoint.x - downPoint.x;
					// Unlike mouse mode, the vertical offset is not halved.
					touchPos[1] = movePoint.y - downPoint.y;
					velocityTracker.computeCurrentVelocity(1000);
					touchPos[2] = (int) velocityTracker.getXVelocity();
					touchPos[3] = (int) velocityTracker.getYVelocity();
					touchPos[4] = -1;
					if (Math.abs(touchPos[0]) > 3
							|| Math.abs(touchPos[1]) > 3 && (Math.abs(touchPos[2]) > 0 || Math.abs(touchPos[3]) > 0))
					{
						velocityTracker.clear();
						downPoint.set(movePoint.x, movePoint.y);
						byte[] data = JsonCmdBuilder.getInstance().buildCommand(2, touchPos);
						connection.send(data);
					}
				}
			}
			catch (Exception e)
			{
				Log.e(tag, "mouse touch event error ", e);
			}
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				if (velocityTracker != null)
				{
					velocityTracker.recycle();
				}
			}
			gestureDetector.onTouchEvent(event);
			return true;
		}
	}

	/**
	 * Text-entry screen: the IME send action sends the field's whole text as command type 1, and
	 * the field keeps that text after sending.
	 */
	class InputView extends FrameLayout
	{
		private EditText inputField;

		/**
		 * 左侧按钮
		 */
		private ImageView leftButton;

		/**
		 * 右侧按钮
		 */
		private TextView sendButton;

		public InputView(Context context)
		{
			super(context);
			View controlerInputLayout = getLayoutInflater().inflate(R.layout.input_dialog_layout, null);
			inputField = (EditText) controlerInputLayout.findViewById(R.id.dialog_input_et);
			inputField.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					boolean result = false;
					// Only IME_ACTION_SEND is handled and reported as consumed; every other action
					// returns false.
					switch (actionId)
					{
					case EditorInfo.IME_ACTION_SEND:
						result = true;
						try
						{
							if (connection != null)
							{
								String text = inputField.getText().toString();
								byte[] data = JsonCmdBuilder.getInstance().buildCommand(1, text);
								connection.send(data);
								Analytics.onEvent(ControlerActivity.this, "home_remote_keyboard_tap_send");
							}
						}
						catch (Exception e)
						{
							Log.e(tag, "cmd data error", e);
						}
						break;
					}
					return result;
				}
			});

			leftButton = (ImageView) controlerInputLayout.findViewById(R.id.title_left_btn);
			leftButton.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View arg0)
				{
					// The soft keyboard is hidden before leaving text mode.
					hideKeyboard();
					Analytics.onEvent(ControlerActivity.this, "home_remote_keyboard_tap_return");
					if (currentMode == MODE_TOUCH)
					{
						ControlerActivity.this.showTouchpadView();
					}else if(currentMode == MODE_COMMAND){
						ControlerActivity.this.showCommandView();
					}
					ControlerActivity.this.showCommandView();
				}
			});

			sendButton = (TextView) controlerInputLayout.findViewById(R.id.title_sned_btn);
			sendButton.setVisibility(View.GONE);
			addView(controlerInputLayout);
			// Focus is requested at once, while showSoftInput for the field is posted 300 ms later
			// on the application's main handler.
			inputField.requestFocus();
			NetworkUtils.setupWindow(ControlerActivity.this.getWindow(), ControlerActivity.this);
			// 延迟弹出软键盘
			ControlerApplication.mainHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(inputField, 0);
				}
			}, 300);
		}

		/**
		 * showInputView calls this each time text mode is entered, so old text does not carry over
		 * into the new session.
		 */
		public void clearInput()
		{
			inputField.setText("");
			inputField.requestFocus();
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event)
		{
			boolean result = false;
			// BACK falls through to the MENU case, so both are consumed without reaching the
			// field; all other keys take the normal FrameLayout path.
			switch (event.getKeyCode())
			{
			case KeyEvent.KEYCODE_BACK:

			case KeyEvent.KEYCODE_MENU:
				result = true;
				break;
			default:
				result = super.dispatchKeyEvent(event);
				break;
			}
			return result;
		}

		void showKeyboard()
		{
			try
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// toggleSoftInput shows the keyboard if it is hidden and hides it if it is shown,
				// rather than always opening it.
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
			catch (Exception e)
			{
				Log.e(tag, "exitIM", e);
			}
		}

		void hideKeyboard()
		{
			try
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Uses the field's window token; any exception is logged and swallowed, so the
				// show methods can call this freely.
				imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
			}
			catch (Exception e)
			{
				Log.e(tag, "exitIM", e);
			}
		}
	}

	@Override
	public void onEvent(int what, Object arg)
	{
		// Discovery events 100003 and 100007 close the screen; any other code is ignored.
		switch (what)
		{
		case 100003:
		case 100007:
			finish();
			break;
		default:
			break;
		}
	}

	void showCommandView()
	{
		// The gyro listener is registered on every call, before the view check, and any soft
		// keyboard is hidden; the view swap itself happens only when another view is current.
		sensorManager.registerListener(sensorEventListener, gyroscopeSensor, SensorManager.SENSOR_DELAY_GAME);
		if (inputView != null)
		{
			inputView.hideKeyboard();
		}
		if (currentView == null || currentView != commandView)
		{
			if (commandView == null)
			{
				commandView = new CommandView(this);
			}
			if (currentView != null && currentView == touchpadView)
			{
				// 直接切换前一个模式为触摸板，不用做什么处理
			}
			else if (currentView != null && currentView == inputView)
			{
			}

			// removeAllViews keeps only one mode view in the container; the removed views stay in
			// their fields for reuse.
			containerLayout.removeAllViews();
			containerLayout.addView(commandView);
			currentView = commandView;
		}
	}

	void showInputView()
	{
		// Stops tilt commands first; on a real switch it then clears old text, toggles the
		// keyboard and notifies NetworkUtils, while reselecting text mode only unregisters the
		// gyro.
		sensorManager.unregisterListener(sensorEventListener);
		if (currentView == null || currentView != inputView)
		{
			if (inputView == null)
			{
				inputView = new InputView(this);
			}
			if (currentView != null && currentView == touchpadView)
			{
				// 直接切换前一个模式为触摸板，不用做什么处理
			}
			else if (currentView != null && currentView == commandView)
			{
				// 前一个模式为手势，不做处理
			}

			containerLayout.removeAllViews();
			containerLayout.addView(inputView);
			inputView.clearInput();
			inputView.showKeyboard();
			currentView = inputView;
			NetworkUtils.onKeyboardSwitched();
			Analytics.onEvent(this, "home_remote_recall_keyboard");
		}
	}

	void showTouchpadView()
	{
		sensorManager.unregisterListener(sensorEventListener);
		if (inputView != null)
		{
			inputView.hideKeyboard();
		}
		if (currentView == null || currentView != touchpadView)
		{
			if (touchpadView == null)
			{
				touchpadView = new TouchpadView(this);
			}
			// NetworkUtils.onKeyboardSwitched is called only when leaving text mode, matching the
			// call made when entering it.
			if (currentView != null && currentView == inputView)
			{
				NetworkUtils.onKeyboardSwitched();
			}
			else if (currentView != null && currentView == commandView)
			{
				// 前一个模式为手势，不做处理
			}

			containerLayout.removeAllViews();
			containerLayout.addView(touchpadView);
			currentView = touchpadView;
		}
	}

	void showMouseView()
	{
		// Same steps as showTouchpadView, for the mouse view; only a remote mode-switch result in
		// onReceive leads here.
		sensorManager.unregisterListener(sensorEventListener);
		if (inputView != null)
		{
			inputView.hideKeyboard();
		}
		if (currentView == null || currentView != mouseView)
		{
			if (mouseView == null)
			{
				mouseView = new MouseView(this);
			}
			if (currentView != null && currentView == inputView)
			{
				NetworkUtils.onKeyboardSwitched();
			}
			containerLayout.removeAllViews();
			containerLayout.addView(mouseView);
			currentView = mouseView;
		}
	}

	/**
	 * Volume keys become remote volume commands (1006 up, 1007 down), one per press. Back and Menu
	 * are swallowed.
	 * Other keys reach the default handling only while a connection exists; with none every key is
	 * consumed as unhandled.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean result = false;
		if (connection != null)
		{
			byte[] data = null;
			int keyCode = event.getKeyCode();
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
			{
				data = JsonCmdBuilder.getInstance().buildCommand(0, Integer.valueOf(1006));
			}else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
				data = JsonCmdBuilder.getInstance().buildCommand(0, Integer.valueOf(1007));
			}else if(keyCode == KeyEvent.KEYCODE_BACK){
				// 返回键与菜单键直接消费
				return true;
			}  else if(keyCode == KeyEvent.KEYCODE_MENU){
				return true;
			}
			
			if (data != null)
			{
				// Down, repeats and up of a press are all consumed, but only its first down is sent.
				if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
				{
					connection.send(data);
				}
				result = true;
			}
			else
			{
				// Keys other than the four handled above go through the activity's normal dispatch
				// to the views.
				result = super.dispatchKeyEvent(event);
			}
		}
		return result;
	}

	@Override
	public void finish()
	{
		super.finish();
		// super.finish runs first, and then the gyro is released at once, so tilt commands stop
		// right away instead of at onStop.
		releaseSensor();
	}
}
