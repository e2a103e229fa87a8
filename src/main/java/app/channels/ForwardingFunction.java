/*
 * Packs a kind and two untyped captured objects into one Function1, so the same class can serve as
 * a dialog callback or a database step. The casts in invoke fix what arg1, arg2 and the argument
 * must hold for each kind.
 */
package app.channels;

import androidx.room.util.SQLiteConnectionUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;
import androidx.work.WorkInfo;
import androidx.work.impl.model.WorkTypeConverters;

import com.velvino.app.PlayerActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;

/**
 * kind 0 maps a dialog row to subtitle selection and kind 1 runs a state update for one id. Any
 * other value just returns Unit and ignores the argument.
 */
public final class ForwardingFunction implements Function1 {

    public final int kind;
    public final Object arg1;
    public final Object arg2;

    public ForwardingFunction(final Object arg1, int kind, final Object arg2) {
        this.kind = kind;
        this.arg1 = arg1; this.arg2 = arg2;
    }

    @Override
    public final Object invoke(Object argument) {
        switch (this.kind) {
            case 0: {
                // The argument is the picked dialog row, arg1 the activity and arg2 the candidate
                // list. The result is whatever selectSubtitleTrack returns.
                int which = (int) argument;
                ArrayList subtitleCandidates = (ArrayList) arg2;
                return PlayerActivity.selectSubtitleTrack(which, (PlayerActivity) arg1, subtitleCandidates);
            }
            case 1: {
                // The argument must be a SQLiteConnection, arg1 a WorkInfo.State and arg2 the id
                // string. The state is bound as the integer from WorkTypeConverters, and the call
                // returns the number of changed rows.
                final SQLiteConnection _connection = (SQLiteConnection) argument;
                final SQLiteStatement _stmt = _connection.prepare("UPDATE workspec SET state=? WHERE id=?");
                try {
                    int _argIndex = 1;
                    _stmt.bindLong(_argIndex, WorkTypeConverters.stateToInt((WorkInfo.State) arg1));
                    _argIndex = 2;
                    _stmt.bindText(_argIndex, (String) arg2);
                    _stmt.step();
                    return SQLiteConnectionUtil.getTotalChangedRows(_connection);
                } finally {
                    _stmt.close();
                }
            }
        }
        return Unit.INSTANCE;
    }
}
