/*
 * Lets the user enter an email address kept under key "email" in the private "kindlepost"
 * preferences. onCreate fills the field from the stored value, and save writes the field back
 * before it starts Main24Activity.
 */
package com.yy.kindlepost;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

public class MainActivity extends AppCompatActivity {
    EditText editText;
    SharedPreferences sharedPreferences;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sharedPreferences = getSharedPreferences("kindlepost",MODE_PRIVATE);

        editText = this.findViewById(R.id.editText2);
        editText.setText(sharedPreferences.getString("email",""));
    }

    public void save(View v) {
        // apply() writes to disk in the background, but the in-memory preferences already hold the
        // new value, so the next screen can read it at once.
        sharedPreferences.edit().putString("email",editText.getText().toString()).apply();
        startActivity(new Intent(this,Main24Activity.class));
    }
}
