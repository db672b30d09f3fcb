/*
 * Shows the social network section from fragment_share and hands its five buttons, with the
 * hosting activity, to LoginActivity.setSocialListeners, so they act as on the login screen.
 */
package es.lannerio.after;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Sección de redes sociales: los mismos botones que la pantalla de login.
 */
public class ShareFragment extends Fragment {

    public static ShareFragment newInstance() {
        return new ShareFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share, container, false);
        // The buttons must follow the parameter order of setSocialListeners, and each id must name
        // a Button in fragment_share, or the cast fails.
        LoginActivity.setSocialListeners(getActivity(),
                (Button) view.findViewById(R.id.btnInstagram),
                (Button) view.findViewById(R.id.btnTwitter),
                (Button) view.findViewById(R.id.btnFB),
                (Button) view.findViewById(R.id.btnYoutube),
                (Button) view.findViewById(R.id.btnTumblr));
        return view;
    }
}
