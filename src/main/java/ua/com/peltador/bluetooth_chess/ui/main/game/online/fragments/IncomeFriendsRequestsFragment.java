/*
 * Binds the request list to FRIENDS_REQUESTS_INCOME, using the container's context for every
 * Firebase lookup.
 */
package ua.com.peltador.bluetooth_chess.ui.main.game.online.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class IncomeFriendsRequestsFragment extends FriendsRequestsFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Must come before the super call, because the base onCreateView calls getParentContext at
        // once.
        super.mContext = container.getContext();
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public Context getParentContext() {
        return mContext;
    }

    @Nullable
    @Override
    public String getCollection() {
        // This value also makes the base class show each request's creator when this user is the
        // receiver.
        return "FRIENDS_REQUESTS_INCOME";
    }
}
