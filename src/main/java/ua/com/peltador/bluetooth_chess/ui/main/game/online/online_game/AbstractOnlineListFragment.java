/*
 * Base fragment for online lists in which each subclass supplies the Firebase query selecting its
 * rows for a given user ID.
 */
package ua.com.peltador.bluetooth_chess.ui.main.game.online.online_game;

import androidx.fragment.app.Fragment;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

public abstract class AbstractOnlineListFragment extends Fragment {
    public abstract Query getQuery (DatabaseReference reference, String userID);
}
