/*
 * A 3D flip animation that rotates a view about the x, y or z axis with a Camera, moving from
 * startValue to endValue degrees. The constructor picks a pivot for the chosen axis. The framework
 * must call initialize first, because that is where the Camera is created for applyTransformation.
 */
package com.mt.airad;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

class AxisFlipAnimation extends Animation {
	private float startValue;
	private float endValue;

	private Camera camera;

	private float pivotX = 0.0f;
	private float pivotY = 0.0f;
	
	private String axis;
	
	private Configuration configuration;

	protected AxisFlipAnimation(Activity activity, String axis, float startValue, float endValue) {
		this.axis = axis;
		// X坐标的中心轴心点
		if (axis.equalsIgnoreCase("x")) {
			pivotX = -10.0f;
			pivotY = 0.00f;
		// Y坐标的中心轴心点
		} else if (axis.equalsIgnoreCase("y")) {
			// 旋转窗口方向后需要重新计算轴心点，不支持旋转窗口
			configuration = activity.getResources().getConfiguration();
			if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// Landscape uses half the display height and portrait half the width; any other
				// orientation value leaves pivotX at 0. pivotY stays 0.
				pivotX = activity.getWindowManager().getDefaultDisplay().getHeight()/2;
			} else if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
				pivotX = activity.getWindowManager().getDefaultDisplay().getWidth()/2;
			}
		// Z坐标的中心轴心点
		} else if (axis.equalsIgnoreCase("z")) {
			pivotX = 0.0f;
			pivotY = 0.00f;
		}
		this.startValue = startValue;
		this.endValue = endValue;
	}

	@Override
	public void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation) {
		float centerX = pivotX;
		float centerY = pivotY;
		// The angle is a linear interpolation: from 0 to 90, interpolatedTime 0.5 gives 45.
		final float value = startValue + (endValue - startValue) * interpolatedTime;
		
		Matrix matrix = transformation.getMatrix();
		// Angles within 14 degrees of ±90 snap to exactly ±90. For example, from 0 to 90, time
		// 0.85 gives 76.5, which is at least 76, so the view is drawn at 90.
		if (value <= -90+14) {
			// 绕y轴旋转-90度时，布局完全不可见,减少问题出现
			float degree = -90;
			camera.save();
			if (axis.equalsIgnoreCase("x")) {
				camera.rotateX(degree);
			} else if (axis.equalsIgnoreCase("y")) {
				camera.rotateY(degree);
			} else if (axis.equalsIgnoreCase("z")) {
				camera.rotateZ(degree);
			}
			camera.getMatrix(matrix);
			camera.restore();
		} else if (value >= 90-14) {
			// 绕y轴旋转90度时，布局完全不可见,减少问题出现
			float degree = 90;
			camera.save();
			if (axis.equalsIgnoreCase("x")) {
				camera.rotateX(degree);
			} else if (axis.equalsIgnoreCase("y")) {
				camera.rotateY(degree);
			} else if (axis.equalsIgnoreCase("z")) {
				camera.rotateZ(degree);
			}
			camera.getMatrix(matrix);
			camera.restore();
		} else {
			float degree = value;
			camera.save();
			// pivotX also serves as a depth offset: the camera moves along z, rotates and moves
			// back, so the turn happens at that depth. The snapped branches skip this.
			camera.translate(0.0f, 0.0f, centerX); 
			if (axis.equalsIgnoreCase("x")) {
				camera.rotateX(degree);
			} else if (axis.equalsIgnoreCase("y")) {
				camera.rotateY(degree);
			} else if (axis.equalsIgnoreCase("z")) {
				camera.rotateZ(degree);
			}
			camera.translate(0.0f, 0.0f, -centerX); 
			camera.getMatrix(matrix);
			camera.restore();
		}		
		// Shifting by -pivot before and +pivot after makes the rotation act around (pivotX,
		// pivotY) instead of the top-left corner.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
