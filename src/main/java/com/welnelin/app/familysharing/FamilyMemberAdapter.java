/*
 * Shows each family member as a RecyclerView row with name, number, relationship and edit and
 * delete icons, and passes icon taps back to the owning fragment as a list position. The
 * constructor keeps the fragment's own list by reference, so items the fragment removes from that
 * list disappear from the rows once it calls notifyDataSetChanged. The fragment passed in must
 * implement both listener interfaces, since the constructor casts it to each. onCreateViewHolder
 * and onBindViewHolder only delegate to createMemberHolder and bindMemberHolder, which do the real
 * work.
 */
package com.welnelin.app.familysharing;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelin.app.R;
import com.welnelin.app.dialer.contacts.ContactUtils;

import java.util.ArrayList;

public class FamilyMemberAdapter extends RecyclerView.Adapter
{
    /**
     * Implemented by the host fragment; receives the adapter position of the row whose edit icon
     * was tapped.
     */
    public interface MemberEditListener
    {
        public void onEditRequested(int position);
    }

    public interface MemberDeleteListener
    {
        public void onDeleteRequested(int position);
    }

    private Context context;
    private ArrayList<FamilyMemberModel> members;
    MemberEditListener editListener;
    MemberDeleteListener deleteListener;

    /**
     * Looks up the row's child views once when the row is created, so binding only sets text and
     * click listeners.
     */
    public static class MemberViewHolder extends RecyclerView.ViewHolder
    {
        View itemView;
        public TextView nameText;
        public TextView numberText;
        public TextView relationText;
        public ImageView editButton;
        public ImageView deleteButton;

        public MemberViewHolder(View v)
        {
            super(v);
            itemView = v;

            nameText = (TextView) itemView.findViewById(R.id.memberName);
            numberText = (TextView) itemView.findViewById(R.id.memberNumber);
            relationText = (TextView) itemView.findViewById(R.id.memberRelationShip);
            editButton = (ImageView)itemView.findViewById(R.id.editMember);
            deleteButton = (ImageView)itemView.findViewById(R.id.deleteMember);
        }
    }

    /**
     * The fragment must already be attached, because the context comes from getActivity; a
     * fragment lacking either listener interface makes the casts throw ClassCastException.
     */
    public FamilyMemberAdapter(Fragment fragment, ArrayList<FamilyMemberModel> members)
    {
        this.members = members;
        this.context = fragment.getActivity();
        this.editListener = (MemberEditListener)fragment;
        this.deleteListener = (MemberDeleteListener)fragment;
    }

    public MemberViewHolder createMemberHolder(ViewGroup parent, int viewType)
    {
        View rowMemberView =
            LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_family_member, parent, false);
        return new MemberViewHolder(rowMemberView);
    }

    public void bindMemberHolder(MemberViewHolder holder, final int position)
    {
        FamilyMemberModel model = members.get(position);
        holder.nameText.setText(model.getName());
        holder.numberText.setText("+" + model.getName());

        // Relation codes are 1-based: a relation of 1 selects index 0 of the relationships array,
        // and 0 or a value past the array length throws ArrayIndexOutOfBoundsException.
        String [] relations = context.getResources().getStringArray(R.array.menu_relationships_items);
        holder.relationText.setText(String.format(context.getString(R.string.bracket_placeholder), relations[model.getRelation()-1]));

        // A matching contact's display name replaces the name text set above; without a match the
        // row shows the unknown-name string instead.
        String contactName = ContactUtils.lookupDisplayName(context, model.getName());
        if(contactName != null)
        {
            holder.nameText.setText(contactName);
        }
        else
        {
            holder.nameText.setText(context.getString(R.string.unknown));
        }

        // The position is fixed at bind time; because the fragment calls notifyDataSetChanged
        // after removing an item, visible rows are rebound and pick up their shifted positions.
        holder.editButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                editListener.onEditRequested(position);
            }
        });

        holder.deleteButton.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    deleteListener.onDeleteRequested(position);
                }
            }
        );
    }

    @Override
    public int getItemCount()
    {
        return members.size();
    }

    @Override
    public void onBindViewHolder(
        RecyclerView.ViewHolder holder,
        int position)
    {
        bindMemberHolder((MemberViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
        ViewGroup parent,
        int viewType)
    {
        return createMemberHolder(parent, viewType);
    }
}
