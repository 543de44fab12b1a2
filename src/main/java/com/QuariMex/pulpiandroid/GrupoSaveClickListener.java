package com.QuariMex.pulpiandroid;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Toast;

import com.QuariMex.tokappschool.R;

import contracts.GroupService;
import contracts.ResponseCallback;
import locator.ServiceLocator;
import model.GroupInfo;
import services.GroupServiceImpl;
import services.ProgressServiceImpl;

public final class GrupoSaveClickListener implements View.OnClickListener {
    public final EditarGrupos screen;

    public GrupoSaveClickListener(EditarGrupos screen) {
        this.screen = screen;
    }

    @Override
    public final void onClick(View view) {
        EditarGrupos.hideKeyboard(screen);
        if (screen.getBinding().nameInput.getText().toString().length() == 0) {
            Toast.makeText(screen.getBaseContext(), R.string.textoErrorFaltaNombre, Toast.LENGTH_LONG).show();
        } else {
            if (((ConnectivityManager)screen.getSystemService("connectivity")).getActiveNetworkInfo() != null) {
                if (!screen.editMode) {
                    screen.group.admin = true;
                    screen.group.type = screen.mode == 1 ? 1 : 2;
                }

                screen.group.name = screen.getBinding().nameInput.getText().toString();
                screen.group.members = screen.members;
                final boolean isNew = screen.group.id == 0;
                GroupService groupService = ServiceLocator.getGroupService();
                GroupInfo group = screen.group;
                ((GroupServiceImpl) groupService).saveGroup(group, new ResponseCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        GroupInfo savedGroup = (GroupInfo)result;
                        ((ProgressServiceImpl) ServiceLocator.getProgressService()).hideProgress();
                        screen.saveMemberIds(screen.collectMemberIds(screen.members));
                        Toast.makeText(screen.getBaseContext(), R.string.exitoAlCrearGrupo, Toast.LENGTH_SHORT).show();
                        screen.setResult(screen.group.id);
                        screen.finish();
                        if (!screen.openedFromChat) {
                            Chat.selectedGroup = screen.group;
                            Intent intent = new Intent();
                            MensajesEtiquetados.taggedMode = false;
                            intent.setClass(screen, Chat.class);
                            screen.startActivity(intent);
                        }

                        if (screen.group.imagePath != null && isNew) {
                            GroupService imageService = ServiceLocator.getGroupService();
                            int groupId = screen.group.id;
                            String imagePath = screen.group.imagePath;
                            ((GroupServiceImpl) imageService).uploadGroupImage(groupId, null, imagePath);
                        }

                    }

                    @Override
                    public void onError(Exception e) {
                        ((ProgressServiceImpl) ServiceLocator.getProgressService()).hideProgress();
                        Toast.makeText(screen.getBaseContext(), R.string.errorAlCrearGrupo, Toast.LENGTH_LONG).show();
                    }
                });
                ((ProgressServiceImpl) ServiceLocator.getProgressService()).showProgress(screen);
            } else {
                Context context = screen;
                Toast.makeText(context, context.getString(R.string.cambiosNoGuardados), Toast.LENGTH_SHORT).show();
            }
        }

    }
}
