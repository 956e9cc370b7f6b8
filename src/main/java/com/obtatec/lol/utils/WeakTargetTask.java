package com.obtatec.lol.utils;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * A weak references decorator of the AsyncTask. Except this one allow that the
 * context used in contructor to be killed before the end of the execution of
 * the task.
 * 
 * 
 * @param <Params>
 *            The type of the parameters sent to the task upon execution.
 * @param <Progress>
 *            The type of the progress units published during the background
 *            computation.
 * @param <Result>
 *            The type of the result of the background computation.
 * @param <WeakTarget>
 *            A weak target class. Any methods added to be overriden
 */
public abstract class WeakTargetTask<Params, Progress, Result, WeakTarget>
		extends AsyncTask<Params, Progress, Result> {
	/**
	 * The reference to the target of this task. May be killed before the end of
	 * the task
	 */
	protected WeakReference<WeakTarget> weakTarget;

	/**
	 * Creates a new instance of this task. The weak target passed in parameters
	 * should be provide access to the task in order to get some target methods
	 * or fields
	 * 
	 * @param target
	 *            A weak references of the target for this task
	 */
	public WeakTargetTask(WeakTarget target) {
		super();
		// Only a weak reference is held, so a running task does not keep the target from being
		// garbage-collected.
		weakTarget = new WeakReference<WeakTarget>(target);
	}

	/**
	 * The class for executing your task in background. This method will be passed to the
	 * doInBackground of the superclass
	 * 
	 * @param target
	 *            The weak target provided at the construction
	 * @param params
	 *            The parameters to execute the task on background
	 */
	protected abstract Result runInBackground(WeakTarget target,
			Params... params);

	/**
	 * The class for handling the result of your task on the main thread. This
	 * method will be passed to the onPostExecute of the superclass
	 * 
	 * @param target
	 *            The target used to retrieve some methods or fields
	 * @param result
	 *            The result of the task
	 */
	protected void handleResult(WeakTarget target, Result result) {

	}

	/**
	 * The class for handle some preExecute. This method will be passed to the
	 * onPreExecute of the superclass
	 * 
	 * @param target
	 *            The target used to retrieve some methods or fields
	 */
	protected void handlePreExecute(WeakTarget target) {

	}

	/**
	 * These hooks are final, so subclasses work through the target-taking methods, which run only
	 * while the target is still reachable.
	 */
	@Override
	protected final Result doInBackground(Params... args) {
		// If the target has been collected, background work is skipped and the task's result is
		// null.
		WeakTarget target = weakTarget.get();
		if (target != null) {
			return runInBackground(target, args);
		}
		return null;
	}

	@Override
	protected final void onPostExecute(Result result) {
		// The result is dropped without calling handleResult if the target was collected while the
		// task ran.
		WeakTarget target = weakTarget.get();
		if (target != null) {
			handleResult(target, result);
		}
	}

	@Override
	protected final void onPreExecute() {
		WeakTarget target = weakTarget.get();
		if (target != null) {
			handlePreExecute(target);
		}
	}
}
