/*
 * Supplies RecordListActivity with the users layout, endpoint, UsersAdapter and row reader. Every
 * reply item must carry id, name, email, phone and level, because row() reads all five with
 * getters that throw.
 */
package com.selnevel.app.screens;

import androidx.recyclerview.widget.RecyclerView;

import com.selnevel.app.R;
import com.selnevel.app.adapters.UsersAdapter;
import com.selnevel.app.model.Users;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The accounts this user created (AddUser opens it after creating one). The list is fetched again
 * on every resume.
 */
public class MyUser extends RecordListActivity<Users> {

    @Override
    protected int layout() {
        return R.layout.activity_my_user;
    }

    @Override
    protected String endpoint() {
        // A colon-separated native string, turned into a URL by the base class's onCreate.
        return myUsers();
    }

    @Override
    protected RecyclerView.Adapter<?> adapter(ArrayList<Users> list) {
        return new UsersAdapter(this, list);
    }

    @Override
    protected Users row(JSONObject item) throws JSONException {
        // Any missing key throws and stops the whole refill, not just this row.
        Users user = new Users();
        user.setId(item.getInt("id"));
        user.setName(item.getString("name"));
        user.setEmail(item.getString("email"));
        user.setPhone(item.getString("phone"));
        user.setLevel(item.getString("level"));
        return user;
    }

    @Override
    protected String emptyMessage() {
        return "No users found";
    }

    private native String myUsers();
}
