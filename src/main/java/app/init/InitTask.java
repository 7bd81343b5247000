/*
 * AsyncTask whose background step is empty and returns null; StartupHelper executes it at startup.
 */
package app.init;

import android.os.AsyncTask;

class InitTask extends AsyncTask<Object, Object, Object>
{@Override
            protected Object doInBackground(Object... params)
            {
                return null;
            }
        }
