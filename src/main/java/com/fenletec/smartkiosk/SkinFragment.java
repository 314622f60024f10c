/*
 * Lets the user pick an app skin and set or clear a custom background image. The checked radio
 * button's position in group_skin is stored in the shared preferences as "application-skin-index".
 * Change launches an image picker through the activity. Clear deletes background.png from the
 * app's private "files" directory. setIntroImage then shows that file, or the bundled asset when
 * it is missing, on the activity's image_intro view.
 */
package com.fenletec.smartkiosk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fenletec.smartkiosk.lib.Common;

import java.io.File;
import java.io.InputStream;

public class SkinFragment extends Fragment implements
        View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Assigned by setIntroImage to the activity's image_intro view, and cleared in onDestroy.
     */
    public static ImageView imageIntro;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_skin, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 테마 설정화면
        RadioGroup group = view.findViewById(R.id.group_skin);
        // The saved value is a child position in group_skin, so the order of the buttons in the
        // layout decides which skin each index means. The default of 0 checks the first button.
        RadioButton checkedButton = (RadioButton) group.getChildAt(Common.getPreferences().getInt("application-skin-index", 0));
        checkedButton.setChecked(true);
        // Attached after the saved button is checked, so restoring the selection does not write
        // the preference back.
        group.setOnCheckedChangeListener(this);

        // 배경이미지 설정
        setIntroImage();
        view.findViewById(R.id.button_change_background).setOnClickListener(this);
        view.findViewById(R.id.button_clear_background).setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        imageIntro = null;
        super.onDestroy();
    }

    // 이벤트 처리
    @Override
    public void onClick(View view) {
        // Every click plays the bounce animation before its action runs.
        view.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.bounce));

        switch (view.getId()) {
            // 배경이미지 설정
            case R.id.button_change_background:
                Intent fileChooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
                // Any image MIME type is accepted.
                fileChooserIntent.setType("image/*");

                if (fileChooserIntent.resolveActivity(getContext().getPackageManager()) != null) {
                    // Started on the activity, so REQUEST_MAIN_IMAGE_GET is delivered to the activity's
                    // onActivityResult, not to this fragment. When no app can pick an image,
                    // nothing happens.
                    getActivity().startActivityForResult(fileChooserIntent, IntroFragment.REQUEST_MAIN_IMAGE_GET);
                }
                break;

            case R.id.button_clear_background:
                // Same directory and file name that setIntroImage reads. If the file is missing,
                // delete simply returns false, and the reload falls back to the asset image.
                File background = new File(getContext().getDir("files", Context.MODE_PRIVATE), "background.png");
                background.delete();

                setIntroImage();
                break;
        }
    }

    // 이벤트 처리
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Stores the child position of the checked button, so the third button saves 2. commit
        // writes it synchronously.
        int selectedIndex = group.indexOfChild(group.findViewById(checkedId));

        SharedPreferences.Editor editor = Common.getPreferences().edit();
        editor.putInt("application-skin-index", selectedIndex);
        editor.commit();
    }

    // 인트로 이미지 설정
    public void setIntroImage() {
        try {
            Bitmap background;

            // 배경파일이 설정되어 있는지 확인
            background = BitmapFactory.decodeFile(getContext().getDir("files", Context.MODE_PRIVATE) + "/background.png");

            // 설정된 배경파일이 없을 경우 기본파일 표시
            if (background == null) {
                InputStream inputStream = getContext().getAssets().open("background.png");
                background = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            }

            // The view comes from the activity's layout, not from this fragment's view. Any
            // exception on the way is only printed, and the current background stays.
            imageIntro = getActivity().findViewById(R.id.image_intro);
            imageIntro.setBackground(new BitmapDrawable(getContext().getResources(), background));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
