/*
 * A Robocode robot for one-on-one fights that hands every scan to three inner helpers in turn:
 * radar lock, predictive aiming and firing, then movement. Gun and radar turn independently of the
 * body, and the loop calls execute each tick so queued set-commands take effect.
 */
package suh;

import java.awt.geom.Point2D;

import robocode.AdvancedRobot;
import robocode.HitRobotEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

public class Probot02A extends AdvancedRobot {
	private Radar1on1 radar = new Radar1on1();
	private CircularLinearTargeting targeting = new CircularLinearTargeting();
	
	private TimeBasedChargeMovement movement = new TimeBasedChargeMovement();
	
	@Override
	public void run() {
		this.setAdjustGunForRobotTurn(true);
		this.setAdjustRadarForGunTurn(true);
		this.setAdjustRadarForRobotTurn(true);
		this.setTurnRadarRightRadians(Double.POSITIVE_INFINITY);
		
		while(true) {
			this.execute();
		}
	}
	
	@Override
	public void onScannedRobot(ScannedRobotEvent e) {
		radar.onScannedRobot(e);
		targeting.onScannedRobot(e);
		movement.onScannedRobot(e);
	}
	
	@Override
	public void onHitRobot(HitRobotEvent e) {
		movement.onHitRobot(e);
	}
	
	private class Radar1on1 {
		public void onScannedRobot(ScannedRobotEvent e) {
			// Turning twice the offset overshoots the enemy, so the next sweep crosses it again
			// and keeps the lock; an enemy 10° right of the radar gives a 20° turn.
			setTurnRadarRightRadians(2.0 * Utils.normalRelativeAngle(getHeadingRadians() + e.getBearingRadians() - getRadarHeadingRadians()));
		}
	}
	
	private class CircularLinearTargeting {
		private double lastEnemyHeading = 0;

		public void onScannedRobot(ScannedRobotEvent e) {
			
			// Power falls with distance: at 300 px it is 2, at 600 px it is 1.
			double power = 600 / e.getDistance();

			double absbearing = e.getBearingRadians() + getHeadingRadians();
			double ex = e.getDistance() * Math.sin(absbearing);
			double ey = e.getDistance() * Math.cos(absbearing);
			
			// Heading change since the last scan, assumed to repeat every tick; on the first scan
			// lastEnemyHeading is 0, so this is the full heading.
			double dh = e.getHeadingRadians()-lastEnemyHeading;
			
			double bulletSpeed = Rules.getBulletSpeed(power);
			// ex, ey start as the enemy position relative to this robot; each pass moves it one
			// tick and the bullet one tick's travel.
			double distance = 0, heading = lastEnemyHeading;
			// step the enemy along its turning path until the bullet could reach it
			do {
				distance += bulletSpeed;
				heading += dh;
				ex += e.getVelocity() * Math.sin(heading);
				ey += e.getVelocity() * Math.cos(heading);
			} while ( distance < Point2D.distance(0,0,ex,ey));

			// asin(sin(x)) folds the turn into −π/2..π/2.
			setTurnGunRightRadians(Math.asin(Math.sin(Math.atan2(ex, ey)
					- getGunHeadingRadians())));
			setFire(power);

			lastEnemyHeading = e.getHeadingRadians();
		}
		
	}

	private class TimeBasedChargeMovement {
		private static final double MARGIN = 60;
	    private boolean chargeMode = false;
		
		public void onScannedRobot(ScannedRobotEvent e) {
			if (!chargeMode && isNearWall()) {
				setTurnRightRadians(Utils.normalRelativeAngle(Math.atan2(getBattleFieldWidth()/2-getX(), getBattleFieldHeight()/2-getY()) - getHeadingRadians()));
				setAhead(100);
			} else {
				// The angle off perpendicular grows 1° per tick, up to 90° at tick 90, turning a
				// circle into a head-on approach.
				setTurnRightRadians(Utils.normalRelativeAngle(e.getBearingRadians() + Math.PI/2 - Math.min(Math.toRadians(1) * getTime(), Math.PI/2)));
			    setAhead( e.getDistance());
			}
		    
		    // More remaining turn gives a lower speed cap: 90° left caps velocity at 4.
		    setMaxVelocity(360/getTurnRemaining());
		    
		    // After tick 90 the wall escape above no longer runs.
		    if(getTime()>=90) {
		    	chargeMode=true;
		    }
		}
		
		public void onHitRobot(HitRobotEvent e) {
			setTurnGunRight(Utils.normalRelativeAngleDegrees(getHeading()+e.getBearing()-getGunHeading()));
			setFire(Rules.MAX_BULLET_POWER);
			setAhead(10);
		}
		
		private boolean isNearWall() {
			return getX()<=MARGIN || getX()>=getBattleFieldWidth()-MARGIN ||
					getY()<=MARGIN || getY()>=getBattleFieldHeight()-MARGIN;
		}
	}
	
}
