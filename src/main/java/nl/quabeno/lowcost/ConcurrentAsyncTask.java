package nl.quabeno.lowcost;

import android.os.AsyncTask;

/**
 * An AsyncTask whose tasks run side by side on the thread pool instead of one after another on
 * AsyncTask's serial executor. AsyncTask.execute is final, so the task is wrapped.
 */
public abstract class ConcurrentAsyncTask<Params, Progress, Result> {

	private final Task task = new Task();

	private class Task extends AsyncTask<Params, Progress, Result> {
		@Override
		protected void onPreExecute() {
			ConcurrentAsyncTask.this.onPreExecute();
		}

		@Override
		protected Result doInBackground(Params... params) {
			return ConcurrentAsyncTask.this.doInBackground(params);
		}

		@Override
		protected void onProgressUpdate(Progress... values) {
			ConcurrentAsyncTask.this.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Result result) {
			ConcurrentAsyncTask.this.onPostExecute(result);
		}

		void publish(Progress... values) {
			publishProgress(values);
		}
	}

	@SafeVarargs
	public final void execute(Params... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		return task.cancel(mayInterruptIfRunning);
	}

	@SafeVarargs
	protected final void publishProgress(Progress... values) {
		task.publish(values);
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onPostExecute(Result result) {
	}
}
