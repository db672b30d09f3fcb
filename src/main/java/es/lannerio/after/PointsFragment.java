package es.lannerio.after;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Sección de puntos: el ranking global (primero) y el de amigos, con un botón para cada uno.
 */
public class PointsFragment extends Fragment {

    public static PointsFragment newInstance() {
        return new PointsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_points, container, false);
        view.findViewById(R.id.btnGlobal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRanking(PointsGlobalFragment.newInstance());
            }
        });
        view.findViewById(R.id.btnFriends).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRanking(PointsFriendsFragment.newInstance());
            }
        });
        if (savedInstanceState == null) {
            showRanking(PointsGlobalFragment.newInstance());
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((NavigationActivity) getActivity()).onSectionAttached(3);
    }

    private void showRanking(Fragment ranking) {
        getChildFragmentManager().beginTransaction().replace(R.id.pointsContainer, ranking).commit();
    }

    /**
     * NavigationActivity solo pasa los resultados al fragment del contenedor: se pasan al ranking
     * que se muestra, para que llegue su callback de compartir.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment ranking = getChildFragmentManager().findFragmentById(R.id.pointsContainer);
        if (ranking != null) {
            ranking.onActivityResult(requestCode, resultCode, data);
        }
    }
}
