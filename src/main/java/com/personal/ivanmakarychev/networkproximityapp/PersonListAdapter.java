/*
 * Shows a list of Person objects in a RecyclerView, one row per person with its name and career
 * text. RecyclerView calls onCreateViewHolder to inflate a person_row layout, and the holder looks
 * up the two TextViews once. onBindViewHolder then fills them from the person at that position,
 * and getItemCount limits positions to the list's current size.
 */
package com.personal.ivanmakarychev.networkproximityapp;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.personal.ivanmakarychev.networkproximityapp.model.Person;

import java.util.List;

public class PersonListAdapter extends RecyclerView.Adapter<PersonListAdapter.PersonViewHolder> {

    /**
     * The caller's list is kept, not copied, so rows change only when the caller edits that list
     * and notifies the adapter.
     */
    private final List<Person> personList;

    public PersonListAdapter(List<Person> personList) {
        this.personList = personList;
    }

    @Override
    public PersonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds rows itself; parent is still passed so
        // the row gets fitting layout params.
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.person_row, parent, false);
        return new PersonViewHolder(row);
    }

    @Override
    public void onBindViewHolder(PersonViewHolder holder, int position) {
        Person person = personList.get(position);
        holder.name.setText(person.getName());
        holder.career.setText(person.getCareer());
    }

    @Override
    public int getItemCount() {
        return personList.size();
    }

    static class PersonViewHolder extends RecyclerView.ViewHolder {

        private final TextView name;
        private final TextView career;

        PersonViewHolder(View itemView) {
            super(itemView);
            // person_row must hold views with ids name and career, or these stay null and binding
            // fails.
            name = itemView.findViewById(R.id.name);
            career = itemView.findViewById(R.id.career);
        }
    }
}
