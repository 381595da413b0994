/*
 * Shows the login, password and message of the session stored in the local database after
 * registration, and the OK button opens MainActivity and closes this screen.
 */
package com.dm.dmbook5.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dm.dmbook5.R;
import com.dm.dmbook5.db.DbHelper;
import com.dm.dmbook5.model.Session;

public class PostRegistrationActivity extends BaseActivity implements View.OnClickListener
{
	private Button proceed;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_registration);
		
		DbHelper db = new DbHelper(this);
		Session session = db.getSession();

		// With no stored session, the text views keep whatever the layout gives them.
		if (session != null)
		{
			TextView login = (TextView) findViewById(R.id.after_reg_ed_din);
			login.setText(session.login);
			TextView pass = (TextView) findViewById(R.id.after_reg_ed_pass);
			pass.setText(session.password);
			TextView message = (TextView) findViewById(R.id.after_reg_message);
			message.setText(session.message);
		}

		proceed = (Button) findViewById(R.id.post_reg_ok);
		proceed.setOnClickListener(this);

	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.post_reg_ok:
				openMainActivity();
				break;

			default:
				break;
		}

	}

	private void openMainActivity()
	{
		startActivity(new Intent(this, MainActivity.class));
		// finish keeps Back from MainActivity from returning to this screen.
		finish();
	}
}
